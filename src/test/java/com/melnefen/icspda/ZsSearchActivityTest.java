/*
 * Drives the trace lookup screen against the ZsSearch test data. Setting a barcode in barCode
 * makes the screen look the lot up and show its stock row in the table, with success shown as
 * blank white text. Before each good scan the test sets the message line to x, so the wait needs a
 * freshly blanked line.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.melnefen.icspda.activity.ZsSearchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.PdaService;

/** 追溯查询: a scanned lot's stock row is shown; a refused lookup shows the service's fault text in red. */
@RunWith(RobolectricTestRunner.class)
public class ZsSearchActivityTest {
    private PdaService service;
    private ZsSearchActivity activity;
    private EditText barCode;
    private TextView tvMsg;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("ZsSearch");
        activity = Robolectric.buildActivity(ZsSearchActivity.class).setup().get();
        barCode = activity.findViewById(R.id.et_barcode);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Asserting exactly one row first shows that each scan replaces the shown row instead of
     * adding one.
     */
    private String shownCell(String columnName) {
        assertEquals(1, table.getTableData().getT().size());
        return Screens.cell(table, 0, columnName);
    }

    @Test
    public void eachScanShowsThatLotsStockRow() {
        tvMsg.setText("x");
        barCode.setText("L1");
        Screens.waitForMessage(tvMsg, Color.WHITE, "");
        assertEquals("L1", shownCell("物料条码"));
        assertEquals("50", shownCell("库存数量"));
        assertEquals("钢板", shownCell("物料名称"));
        assertEquals("A1", shownCell("库位代码"));

        tvMsg.setText("x");
        barCode.setText("L2");
        Screens.waitForMessage(tvMsg, Color.WHITE, "");
        assertEquals("L2", shownCell("物料条码"));
        assertEquals("五金商行", shownCell("供应商名称"));
    }

    @Test
    public void aRefusedLookupShowsTheFaultInRedAndKeepsTheRows() {
        tvMsg.setText("x");
        barCode.setText("L1");
        Screens.waitForMessage(tvMsg, Color.WHITE, "");

        // No x is set here, because the wait is for red text, which the earlier blank line cannot
        // match.
        barCode.setText("NOPE");
        Screens.waitForMessage(tvMsg, Color.RED, "条码或库位不存在:NOPE");
        // The failed lookup leaves the previous L1 row in place.
        assertEquals("L1", shownCell("物料条码"));
    }
}
