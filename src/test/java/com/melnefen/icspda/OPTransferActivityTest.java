/*
 * Runs the stack-transfer screen under Robolectric against a local PdaService with the
 * "OPTransfer" data set. setUp builds the screen once per test and keeps its target-bin field, lot
 * field, message line and table. scan and press trigger one step and wait for the expected colour
 * and text. rows reads the shown table back as strings, and binOf reads a lot's bin and warehouse
 * from the store, so each test checks both the screen and what was written.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.OPTransferActivity;
import com.melnefen.icspda.entity.ItemLotData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import webservice.PdaService;
import webservice.Store;

/** 移库扫描: scanned lots move from their bins to the target bin; refusals show in red and move nothing. */
@RunWith(RobolectricTestRunner.class)
public class OPTransferActivityTest {
    private PdaService service;
    private OPTransferActivity activity;
    private EditText toBin, barCode;
    private TextView tvMsg;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("OPTransfer");
        activity = Robolectric.buildActivity(OPTransferActivity.class).setup().get();
        toBin = activity.findViewById(R.id.et_toBin);
        barCode = activity.findViewById(R.id.et_barCode);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void scan(EditText field, String text, int color, String message) {
        Screens.step(tvMsg, () -> field.setText(text), color, message);
    }

    private void press(int button, int color, String message) {
        Screens.step(tvMsg, () -> activity.findViewById(button).performClick(), color, message);
    }

    /** The rows of a table, each as "from/to/lot/quantity/unit". */
    private static List<String> rows(SmartTable<?> table) {
        List<String> rows = new ArrayList<>();
        // A table with no data yields an empty list. Every row is cast to ItemLotData, so the
        // helper suits only tables built from that type.
        if (table.getTableData() != null) {
            for (Object row : table.getTableData().getT()) {
                ItemLotData data = (ItemLotData) row;
                rows.add(data.getFromWHCode() + "/" + data.getToWHCode() + "/" + data.getLotNo() + "/"
                        + data.getCurrentQty() + "/" + data.getInvUom());
            }
        }
        return rows;
    }

    /**
     * Gives "bin warehouse", so "B1 WH2" means the lot now lies in bin B1 of WH2.
     */
    private String binOf(String lotNo) {
        JsonObject lot = service.getStore().lot(lotNo);
        return Store.str(lot, "BinCode") + " " + Store.str(lot, "WHCode");
    }

    @Test
    public void scannedLotsMoveToTheTargetBin() {
        // S3 already lies in B1 and is refused. Accepted lots list as
        // from-bin/B1/lot/quantity/unit, e.g. S2 comes from A2 with 3.0 of its unit.
        scan(toBin, "B1", Color.BLUE, "库位条码扫描成功!");
        scan(barCode, "S3", Color.RED, "条码所属库位与目标库位相同,请确认后重新扫描!");
        scan(barCode, "S1", Color.BLUE, "条码扫描成功!");
        scan(barCode, "S2", Color.BLUE, "条码扫描成功!");
        scan(barCode, "S4", Color.BLUE, "条码扫描成功!");
        assertEquals(List.of("A1/B1/S1/5.0/张", "A2/B1/S2/3.0/个", "A2/B1/S4/2.0/张"), rows(table));

        // a double tap shows the row's details
        Screens.tapRow(table, 0);
        // The y position is the middle of the second row band, which holds row 0, the row tapRow
        // just tapped, so the pair of taps forms a double tap. With a row height of 40, the touch
        // lands at y = 60.
        float y = 1.5f * SmartTable.ROW_HEIGHT;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Each event is recycled after dispatch and is not reused.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, y, 0);
            table.dispatchTouchEvent(event);
            event.recycle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(List.of("A1/B1/S1/5.0/张"), rows(dialog.findViewById(R.id.detailTable)));
        dialog.dismiss();

        // Row 2 is S4, which is deleted. In remove mode the lower-case "s2" still removes S2, so
        // the lot match here ignores case.
        Screens.tapRow(table, 2);
        assertEquals("当前选中第2行,物料条码为:S4", tvMsg.getText().toString());
        press(R.id.btn_del, Color.BLUE, "物料条码:S4,移除成功!");
        ((RadioButton) activity.findViewById(R.id.rbOut)).setChecked(true);
        scan(barCode, "s2", Color.BLUE, "移除成功!");
        assertEquals(List.of("A1/B1/S1/5.0/张"), rows(table));
        ((RadioButton) activity.findViewById(R.id.rbIn)).setChecked(true);
        scan(barCode, "S2", Color.BLUE, "条码扫描成功!");

        // A successful move clears both fields and leaves the table with a single all-empty row.
        // S1 and S2 end in B1 of WH2, while S4, removed before the submit, stays in A2 WH1. The
        // stored transfer has 2 lines.
        press(R.id.btn_ok, Color.BLUE, "移库成功!");
        assertEquals("", toBin.getText().toString());
        assertEquals("", barCode.getText().toString());
        assertEquals(List.of("////"), rows(table));
        assertEquals("B1 WH2", binOf("S1"));
        assertEquals("B1 WH2", binOf("S2"));
        assertEquals("A2 WH1", binOf("S4"));
        assertEquals(2, service.getStore().table("stackTransfers").get(0).getAsJsonArray("Lines").size());

        // the cleared screen takes the next move
        scan(toBin, "B1", Color.BLUE, "库位条码扫描成功!");
        scan(barCode, "S4", Color.BLUE, "条码扫描成功!");
        assertEquals(List.of("A2/B1/S4/2.0/张"), rows(table));
        press(R.id.btn_ok, Color.BLUE, "移库成功!");
        assertEquals("B1 WH2", binOf("S4"));
    }

    @Test
    public void refusalsShowInRedAndMoveNothing() {
        // With nothing scanned, OK and delete are refused, and a lot before a target bin is
        // refused. Then an unknown bin X9, an unknown lot NOPE, and N1, which exists but is not in
        // stock, are refused. S1 a second time is a duplicate, and removing S2, never scanned,
        // finds nothing.
        press(R.id.btn_ok, Color.RED, "请先扫描条码!");
        press(R.id.btn_del, Color.RED, "尚未扫入任何条码!");
        scan(barCode, "S1", Color.RED, "请先扫描目标库位!");
        scan(toBin, "X9", Color.RED, "库位条码不存在!");
        scan(toBin, "B1", Color.BLUE, "库位条码扫描成功!");
        scan(barCode, "NOPE", Color.RED, "条码不存在!");
        scan(barCode, "N1", Color.RED, "条码不在库存中:N1");
        scan(barCode, "S1", Color.BLUE, "条码扫描成功!");
        scan(barCode, "S1", Color.RED, "条码已经扫入,请勿重复扫描!");
        ((RadioButton) activity.findViewById(R.id.rbOut)).setChecked(true);
        scan(barCode, "S2", Color.RED, "未找到对应条码!");

        // moved meanwhile elsewhere: the submit is refused and the list kept
        service.getStore().lot("S1").addProperty("BinCode", "A2");
        press(R.id.btn_ok, Color.RED, "条码S1不在库位A1中!");
        assertEquals(List.of("A1/B1/S1/5.0/张"), rows(table));
        assertEquals("A2 WH1", binOf("S1"));
        assertEquals(0, service.getStore().table("stackTransfers").size());
    }
}
