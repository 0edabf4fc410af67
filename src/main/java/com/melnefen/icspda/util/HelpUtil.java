package com.melnefen.icspda.util;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;

/**
 * Helpers shared by the screens. Several screens call them from their worker threads, so whatever
 * touches a view runs on the view's own (UI) thread.
 */
public class HelpUtil {

    private static void onUiThread(View view, Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            view.post(action);
        }
    }

    /** Shows msg in the message line in the given colour (Color.RED for errors, Color.BLUE for success). */
    public static void SetMsg(final TextView tvMsg, final int color, final String msg) {
        onUiThread(tvMsg, () -> {
            tvMsg.setTextColor(color);
            tvMsg.setText(msg);
        });
    }

    /** Keeps the soft keyboard closed for a field that is filled by the scanner. */
    public static void disableShowSoftInput(EditText editText) {
        editText.setShowSoftInputOnFocus(false);
    }

    /** Sets a table's default look: no title line and no row or column numbers, header kept in view. */
    public static void InitSmartTable(SmartTable smartTable, Context context) {
        smartTable.getConfig().setShowTableTitle(false);
        smartTable.getConfig().setShowXSequence(false);
        smartTable.getConfig().setShowYSequence(false);
        smartTable.getConfig().setFixedTitle(true);
    }

    /** Gives the row at rowIndex (0-based) a background colour of its own and redraws the table. */
    public static void ChangeRowBackgroundColor(SmartTable smartTable, int rowIndex) {
        smartTable.setSelectedRow(rowIndex);
    }
}
