/*
 * Drives the purchase return screen against the POStockReturn test data. A return order is scanned
 * into pocode and its rows fill the table. Each lot barcode then proposes a quantity in qty, which
 * btnConfirm books onto the order's rows, and btnOk ships what was booked. The local scan helper
 * wraps Screens.step, which blanks the message line before each step so an earlier message cannot
 * satisfy the wait. Checks cover the table's 本次数量 column and, after OK, the lots' LotQty, the
 * order lines' Inqty and the return records in the store.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonArray;
import com.melnefen.icspda.activity.POStockReturnActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import webservice.PdaService;
import webservice.Store;

/** 采购退货: lots scanned against a return order's rows are shipped back, and the order is then refused. */
@RunWith(RobolectricTestRunner.class)
public class POStockReturnActivityTest {
    private PdaService service;
    private EditText pocode;
    private EditText barCode;
    private EditText qty;
    private Button btnConfirm;
    private Button btnOk;
    private TextView tvMsg;
    private RadioButton rbIn;
    private RadioButton rbOut;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("POStockReturn");
        POStockReturnActivity activity = Robolectric.buildActivity(POStockReturnActivity.class).setup().get();
        pocode = activity.findViewById(R.id.et_pocode);
        barCode = activity.findViewById(R.id.et_barcode);
        qty = activity.findViewById(R.id.et_qty);
        btnConfirm = activity.findViewById(R.id.btn_confirm);
        btnOk = activity.findViewById(R.id.btn_ok);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
        rbIn = activity.findViewById(R.id.rbIn);
        rbOut = activity.findViewById(R.id.rbOut);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Used for both pocode and barCode, and for refusals as well as successes; the colour and text
     * passed in decide which outcome is awaited.
     */
    private void scan(EditText field, String text, int color, String expected) {
        Screens.step(tvMsg, () -> field.setText(text), color, expected);
    }

    /**
     * Books the typed quantity for the lot scanned last and waits for the blue confirmation.
     */
    private void confirm(String quantity) {
        qty.setText(quantity);
        btnConfirm.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "退货数量记录成功!");
    }

    @Test
    public void twoLotsReturnTheWholeOrderAndItIsThenRefused() {
        scan(pocode, "R1", Color.BLUE, "源头单据扫描成功!");
        assertEquals(2, table.getTableData().getT().size());

        scan(barCode, "L1", Color.BLUE, "条码扫描成功!");
        // The proposal is shown as a double string; L1 proposes 7.0, all it holds, since its
        // LotQty is 0 after the return.
        assertEquals("7.0", qty.getText().toString());
        qty.setText("");
        btnConfirm.performClick();
        Screens.waitForMessage(tvMsg, Color.RED, "请输入退货数量");
        confirm("7");
        // The 7 is split over the order's rows in table order: row 0 takes 5, which is its full
        // Inqty below, and row 1 takes the remaining 2.
        assertEquals(5.0, Double.parseDouble(Screens.cell(table, 0, "本次数量")), 0);
        assertEquals(2.0, Double.parseDouble(Screens.cell(table, 1, "本次数量")), 0);

        scan(barCode, "L2", Color.BLUE, "条码扫描成功!");
        // L2 proposes 3.0, which with the 2 already on row 1 makes that row's 5; confirm accepts
        // the text 3.0 as well as 3.
        assertEquals("3.0", qty.getText().toString());
        confirm("3.0");

        btnOk.performClick();
        // Every row fully returned gives the whole-order message; the second test, which leaves
        // row 0 at 0, gets the plain 退货成功! instead.
        Screens.waitForMessage(tvMsg, Color.BLUE, "整单退货成功!");
        Store store = service.getStore();
        assertEquals(0, Store.qty(store.lot("L1"), "LotQty"), 0);
        assertEquals(7, Store.qty(store.lot("L2"), "LotQty"), 0);
        JsonArray lines = store.find("poReturns", "DocNo", "R1").getAsJsonArray("Lines");
        assertEquals(5, Store.qty(lines.get(0).getAsJsonObject(), "Inqty"), 0);
        assertEquals(5, Store.qty(lines.get(1).getAsJsonObject(), "Inqty"), 0);
        // One return record is written for the whole submit, not one per lot.
        assertEquals(1, store.table("poReturnRecords").size());

        // An order that has already been shipped back is refused on a later scan.
        scan(pocode, "R1", Color.RED, "该采购退货单已扫码出库，不能重复扫描!");
    }

    @Test
    public void aRemovedLotIsNotReturnedAndALotIsBookedOnItsOwnBatchRow() {
        scan(pocode, "R2", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "L5", Color.BLUE, "条码扫描成功!");
        confirm("2");
        assertEquals(2.0, Double.parseDouble(Screens.cell(table, 0, "本次数量")), 0);
        // With rbOut checked, L5's booking comes back off row 0; no message is awaited, so the
        // wait is on the cell dropping to 0.
        rbOut.setChecked(true);
        barCode.setText("L5");
        Screens.waitUntil("L5 taken back", () -> Double.parseDouble(Screens.cell(table, 0, "本次数量")) == 0);
        rbIn.setChecked(true);

        // L4 proposes 6.0 and books it on row 1 alone, leaving row 0 at 0: the lot goes to the row
        // of its own batch rather than being split in row order.
        scan(barCode, "L4", Color.BLUE, "条码扫描成功!");
        assertEquals("6.0", qty.getText().toString());
        confirm("6");
        assertEquals(0.0, Double.parseDouble(Screens.cell(table, 0, "本次数量")), 0);
        assertEquals(6.0, Double.parseDouble(Screens.cell(table, 1, "本次数量")), 0);

        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "退货成功!");
        Store store = service.getStore();
        // L5 was taken back off, so its LotQty stays 2 and only L4 is reduced.
        assertEquals(2, Store.qty(store.lot("L5"), "LotQty"), 0);
        assertEquals(4, Store.qty(store.lot("L4"), "LotQty"), 0);
        JsonArray lines = store.find("poReturns", "DocNo", "R2").getAsJsonArray("Lines");
        assertEquals(0, Store.qty(lines.get(0).getAsJsonObject(), "Inqty"), 0);
        assertEquals(6, Store.qty(lines.get(1).getAsJsonObject(), "Inqty"), 0);
    }

    @Test
    public void lotsNotOnTheOrderAreRefused() {
        // NOPE is unknown both as an order and as a barcode; L3 exists but differs from the order
        // in material, project number, batch or warehouse.
        scan(pocode, "NOPE", Color.RED, "采购退货单不存在!");
        scan(pocode, "R1", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "NOPE", Color.RED, "条码不存在!");
        scan(barCode, "L3", Color.RED, "条码对应的物料/项目号/批次/仓库与退货单不符!");
    }

    @Test
    public void anOrderWhoseRowsCannotBeReadLoadsNothing() throws Exception {
        // the order passes its checks, but the service answers its rows with nothing
        Screens.failWith(service, Map.of("CheckPOCode", "{\"Code\":\"0\"}", "isexsistForPOStockReturn", "0"), tvMsg, () -> pocode.setText("R1"));
        scan(pocode, "R1", Color.BLUE, "源头单据扫描成功!");
        assertEquals(2, table.getTableData().getT().size());
    }
}
