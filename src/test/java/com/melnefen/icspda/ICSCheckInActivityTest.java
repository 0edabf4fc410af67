/*
 * Drives the count-sheet screen through Robolectric against a web service started with its Count
 * data, then reads the service's store to see what each submit recorded. enter, count and submit
 * each work one control, and enter and submit first write a placeholder into the message line so
 * the awaited message has to come from that step. shownRows turns the table into a short string
 * through its columns, recorded does the same for a sheet's stored lines, and lotQty reads a lot's
 * stock, so each test compares plain strings and numbers.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.ICSCheckInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.PdaService;
import webservice.Store;

/** 盘点扫描: lots (or a carton's lots) are scanned on a count sheet, counted and submitted; the sheet records them. */
@RunWith(RobolectricTestRunner.class)
public class ICSCheckInActivityTest {
    private PdaService service;
    private ICSCheckInActivity activity;
    private EditText checkNo;
    private EditText barCode;
    private EditText checkQty;
    private CheckBox chkEdit;
    private TextView tvMsg;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("Count");
        activity = Robolectric.buildActivity(ICSCheckInActivity.class).setup().get();
        checkNo = activity.findViewById(R.id.et_checkNo);
        barCode = activity.findViewById(R.id.et_barCode);
        checkQty = activity.findViewById(R.id.et_checkQty);
        chkEdit = activity.findViewById(R.id.chkEdit);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void enter(EditText field, String text, int color, String expected) {
        // The placeholder equals none of the awaited messages, so the message matched next can
        // only come from this step.
        tvMsg.setText("x");
        field.setText(text);
        Screens.waitForMessage(tvMsg, color, expected);
    }

    /**
     * The quantity goes onto the most recently scanned lot, as the first test shows when 28 lands
     * on L2 rather than L1.
     */
    private void count(String qty) {
        checkQty.setText(qty);
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    private void submit(int color, String expected) {
        tvMsg.setText("x");
        activity.findViewById(R.id.btn_ok).performClick();
        Screens.waitForMessage(tvMsg, color, expected);
    }

    /** The shown rows as "barcode book counted". */
    private String shownRows() {
        // Output follows row order and, within a row, column order (barcode, book, counted), with
        // values as the table formats them, so one lot reads like L1 50 48; with no decimals.
        TableData<?> data = table.getTableData();
        StringBuilder text = new StringBuilder();
        for (Object row : data.getT()) {
            for (Column column : data.getColumns()) {
                String name = column.getColumnName();
                if (name.equals("物料条码") || name.equals("账面数量") || name.equals("实盘数量")) {
                    text.append(column.format(row)).append(name.equals("实盘数量") ? ";" : " ");
                }
            }
        }
        return text.toString();
    }

    /** The sheet's lines as "lot book counted". */
    private String recorded(String sheet) {
        // Quantities come through Store.qty as doubles and print as 50.0; a sheet with no lines
        // gives an empty string.
        StringBuilder text = new StringBuilder();
        for (JsonElement line : service.getStore().find("counts", "CheckNo", sheet).getAsJsonArray("Lines")) {
            JsonObject row = line.getAsJsonObject();
            text.append(Store.str(row, "LotNo")).append(' ').append(Store.qty(row, "BookQty")).append(' ')
                    .append(Store.qty(row, "CheckQty")).append(';');
        }
        return text.toString();
    }

    private double lotQty(String lotNo) {
        return Store.qty(service.getStore().lot(lotNo), "LotQty");
    }

    @Test
    public void twoLotsAreCountedAndTheirStockCorrected() {
        enter(checkNo, "PD1", Color.BLUE, "盘点单号扫描成功!");
        enter(barCode, "L1", Color.BLUE, "条码扫描成功!");
        // The counted field starts at the lot's book quantity, 50 for L1.
        assertEquals("50", checkQty.getText().toString());
        assertEquals("L1 50 50;", shownRows());
        count("48");
        enter(barCode, "L2", Color.BLUE, "条码扫描成功!");
        assertEquals("L1 50 48;L2 30 30;", shownRows());

        // An empty count stops the whole submit with a red message, and nothing reaches the sheet,
        // not even L1's confirmed 48.
        count("");
        submit(Color.RED, "empty String");
        assertEquals("", recorded("PD1"));

        count("28");
        submit(Color.BLUE, "盘点成功!");
        assertEquals("", checkNo.getText().toString());
        assertEquals("L1 50.0 48.0;L2 30.0 28.0;", recorded("PD1"));
        JsonObject line = service.getStore().find("counts", "CheckNo", "PD1").getAsJsonArray("Lines").get(0).getAsJsonObject();
        // Each recorded line carries UserCode demo.
        assertEquals("demo", Store.str(line, "UserCode"));
        // This sheet also writes the counted quantities back into lot stock: L1 goes from 50 to 48
        // and L2 from 30 to 28.
        assertEquals(48, lotQty("L1"), 0);
        assertEquals(28, lotQty("L2"), 0);

        // After a successful submit the list is empty, so a second submit is refused.
        submit(Color.RED, "请先扫描条码!");
    }

    @Test
    public void aCartonScanAddsTheCartonsLotsNotYetListed() {
        enter(checkNo, "PD1", Color.BLUE, "盘点单号扫描成功!");
        enter(barCode, "L3", Color.BLUE, "条码扫描成功!");
        enter(barCode, "BFC1", Color.BLUE, "条码扫描成功!");
        // The carton adds L4, but L3 is already listed and is not added a second time.
        assertEquals("L3 20 20;L4 10 10;", shownRows());
        enter(barCode, "BFC9", Color.RED, "条码不存在");

        // Lots never counted by hand are submitted with their book quantity as the count.
        submit(Color.BLUE, "盘点成功!");
        assertEquals("L3 20.0 20.0;L4 10.0 10.0;", recorded("PD1"));
    }

    @Test
    public void aCountedLotIsCountedAgainOnlyAsACorrection() {
        enter(checkNo, "PD1", Color.BLUE, "盘点单号扫描成功!");
        enter(barCode, "L1", Color.BLUE, "条码扫描成功!");
        count("45");
        submit(Color.BLUE, "盘点成功!");

        enter(checkNo, "PD1", Color.BLUE, "盘点单号扫描成功!");
        enter(barCode, "L1", Color.BLUE, "条码扫描成功!");
        // A lot already counted on the sheet proposes its recorded 45, not its book 50.
        assertEquals("45", checkQty.getText().toString());
        count("47");
        // Without the correction box ticked, a second count of L1 is refused and the recorded 45
        // stays.
        submit(Color.RED, "条码已盘点,修正请勾选修正:L1");
        assertEquals("L1 50.0 45.0;", recorded("PD1"));

        chkEdit.setChecked(true);
        submit(Color.BLUE, "盘点成功!");
        // With the box ticked the new count replaces the earlier line instead of adding one, and
        // stock follows to 47 while the book quantity stays 50.
        assertEquals("L1 50.0 47.0;", recorded("PD1"));
        assertEquals(47, lotQty("L1"), 0);
    }

    @Test
    public void aSheetCoversItsOwnWarehouseAndARecordSheetLeavesStockAlone() {
        // 删除 on a fresh screen only blanks it, and the table still draws and takes a tap on its blank
        // row (a fresh table shows its title and letter lines above the header).
        Screens.step(tvMsg, () -> activity.findViewById(R.id.btn_del).performClick(), Color.BLUE, "");
        // The table is drawn once onto a 480 x 320 offscreen bitmap before its row is tapped.
        table.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)));
        Screens.tapRow(table, 2);
        enter(checkNo, "PD9", Color.RED, "盘点单号不存在!");
        enter(checkNo, "PD2", Color.BLUE, "盘点单号扫描成功!");
        // PD2 refuses L1, a lot that PD1 accepts.
        enter(barCode, "L1", Color.RED, "条码不存在");
        enter(barCode, "L5", Color.BLUE, "条码扫描成功!");
        count("35");
        submit(Color.BLUE, "盘点成功!");
        assertEquals("L5 40.0 35.0;", recorded("PD2"));
        // PD2 records 35 against a book of 40 but leaves L5's stock at 40.
        assertEquals(40, lotQty("L5"), 0);
    }
}
