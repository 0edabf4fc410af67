/*
 * Runs the outsourcing-issue screen under Robolectric against a local PdaService with the
 * "OutSource" data set. An order is scanned, and each lot is scanned, matched to an order row and
 * its quantity confirmed. OK then issues the confirmed quantities. lotQty and issued read the
 * LotQty of lots and the HasQuantity of order rows from the store. The tests walk a two-lot issue,
 * refusals of orders and lots, a lot scanned while the order loads, deleting row 1 when the item
 * recurs on row 11, a lot held back by first-in, first-out, and a row whose item code is in lower
 * case.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.OutSourceActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.PdaService;
import webservice.Store;

/** 委外发料: lots scanned against an outsourcing order (matched on their vendor lot) are issued from stock. */
@RunWith(RobolectricTestRunner.class)
public class OutSourceActivityTest {
    private PdaService service;
    private OutSourceActivity activity;
    private EditText transNo;
    private EditText barCode;
    private EditText outQty;
    private Button confirm;
    private Button ok;
    private Button del;
    private RadioButton rbIn, rbOut;
    private TextView tvMsg;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("OutSource");
        activity = Robolectric.buildActivity(OutSourceActivity.class).setup().get();
        transNo = activity.findViewById(R.id.et_transferNo);
        barCode = activity.findViewById(R.id.et_barcode);
        outQty = activity.findViewById(R.id.et_outQty);
        confirm = activity.findViewById(R.id.btn_confirm);
        ok = activity.findViewById(R.id.btn_ok);
        del = activity.findViewById(R.id.btn_del);
        rbIn = activity.findViewById(R.id.rbIn);
        rbOut = activity.findViewById(R.id.rbOut);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void scan(EditText field, String text, int color, String expected) {
        Screens.step(tvMsg, () -> field.setText(text), color, expected);
    }

    /**
     * Overwrites whatever quantity the screen offered before confirming, so each call tests
     * exactly the quantity given.
     */
    private void confirm(String qty, int color, String expected) {
        outQty.setText(qty);
        Screens.step(tvMsg, confirm::performClick, color, expected);
    }

    private double lotQty(String lotNo) {
        return Store.qty(service.getStore().lot(lotNo), "LotQty");
    }

    /**
     * HasQuantity of the row-th line of the order with that VouchCode; e.g. issued("WW1", 0) is 4
     * + 6 = 10 after the first test.
     */
    private double issued(String vouchCode, int row) {
        JsonObject line = service.getStore().find("outsourceOrders", "VouchCode", vouchCode)
                .getAsJsonArray("Lines").get(row).getAsJsonObject();
        return Store.qty(line, "HasQuantity");
    }

    @Test
    public void twoLotsOnOneRowAreIssuedToTheSubcontractor() {
        scan(transNo, "WW1", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "K1", Color.BLUE, "条码扫描成功!");
        // K1 is offered 4.0, and 5 is refused as more than the lot holds.
        assertEquals("4.0", outQty.getText().toString());
        confirm("5", Color.RED, "出库数量不能大于条码数量");
        confirm("4", Color.BLUE, "退货数量记录成功!");
        scan(barCode, "K2", Color.BLUE, "条码扫描成功!");
        // K2 holds 10 but is offered 6.0, what row 0 still takes after K1's 4. Once the row shows
        // 10.0, K5 is refused as fully drawn.
        assertEquals("6.0", outQty.getText().toString());
        confirm("6", Color.BLUE, "退货数量记录成功!");
        assertEquals("10.0", Screens.cell(table, 0, "本次数量"));
        scan(barCode, "K5", Color.RED, "当前扫描的物料已领完!");

        // Only confirmed lots are issued. K1 drops to 0, K2 from 10 to 4, and K5 stays at 3. Row 1
        // stays at 0, and the issue record has 2 lines.
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        assertEquals(0, lotQty("K1"), 0);
        assertEquals(4, lotQty("K2"), 0);
        assertEquals(3, lotQty("K5"), 0);
        assertEquals(10, issued("WW1", 0), 0);
        assertEquals(0, issued("WW1", 1), 0);
        assertEquals(2, service.getStore().table("outsourceIssues").get(0).getAsJsonArray("Lines").size());
    }

    @Test
    public void refusedOrdersAndLotsLeaveTheRestToIssue() {
        // NOPE does not exist and WW2 was already issued, so only WW1 is taken.
        scan(transNo, "NOPE", Color.RED, "源头单据不存在!");
        scan(transNo, "WW2", Color.RED, "该委外领料单已扫码出库，不能重复扫描!");
        scan(transNo, "WW1", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "NOPE", Color.RED, "条码不存在!");
        // K4's batch is the row's, but its vendor lot is not.
        scan(barCode, "K4", Color.RED, "条码对应的物料/项目号/批次/仓库与委外订单号不符!");
        // K3 is refused because its stock is zero, before any quantity is offered.
        scan(barCode, "K3", Color.RED, "条码库存为零,请确认!");
        scan(barCode, "K2", Color.BLUE, "条码扫描成功!");
        confirm("7", Color.BLUE, "退货数量记录成功!");
        // 移除 takes a scanned lot back off its row.
        scan(barCode, "K5", Color.BLUE, "条码扫描成功!");
        confirm("3", Color.BLUE, "退货数量记录成功!");
        // performClick runs the radio button's click handling rather than only setting its state.
        // The K5 scan in remove mode then takes its 3 back, and row 0 returns to 7.0 without a
        // message to wait for.
        rbOut.performClick();
        barCode.setText("K5");
        Screens.waitUntil("K5 taken back", () -> Screens.cell(table, 0, "本次数量").equals("7.0"));
        rbIn.performClick();
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        // K2 drops from 10 to 3 after issuing 7. K5 was taken back before the submit and keeps its
        // 3.
        assertEquals(3, lotQty("K2"), 0);
        assertEquals(3, lotQty("K5"), 0);
        assertEquals(7, issued("WW1", 0), 0);
    }

    @Test
    public void aLotScannedWhileTheOrderLoadsIsReadAgainstIt() throws Exception {
        // The lot is scanned before the screen has shown the order's rows.
        shadowOf(Looper.getMainLooper()).idle();
        transNo.setText("WW1");
        Screens.waitForPost(activity, 0);
        barCode.setText("K1");
        Screens.waitForPost(activity, 7);
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        // The first row's 序号 cell reads "1", so the order's rows were shown despite the early
        // scan. K1 still gets its 4.0.
        assertEquals("1", Screens.cell(table, 0, "序号"));
        assertEquals("4.0", outQty.getText().toString());
    }

    @Test
    public void removingRow1KeepsTheLotsOfRow11() {
        // WW3 has M1 on rows 1 and 11; the WH2 lot K9 goes on row 11.
        scan(transNo, "WW3", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "K9", Color.BLUE, "条码扫描成功!");
        confirm("5", Color.BLUE, "退货数量记录成功!");
        // Deleting table row 0, row 1 of M1, keeps K9's 5 on row 11, which is order line index 1
        // in the store.
        Screens.tapRow(table, 0);
        Screens.step(tvMsg, del::performClick, Color.BLUE, "物料编码:M1,移除成功!");
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        assertEquals(5, issued("WW3", 1), 0);
    }

    @Test
    public void aLotThatFirstInFirstOutHoldsBackIsNotTaken() {
        scan(transNo, "WW4", Color.BLUE, "源头单据扫描成功!");
        // M2 goes out first in, first out: K7 waits until the earlier K6 is out.
        barCode.setText("K7");
        // The hold-back is shown as a dialog; the wait matches only the end of its message.
        Screens.waitUntil("first-in-first-out notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("请扫描最早的批次!"));
        scan(barCode, "K6", Color.BLUE, "条码扫描成功!");
        confirm("2", Color.BLUE, "退货数量记录成功!");
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        // K7 still holds 2 after the issue, so only K6's 2 went out.
        assertEquals(2, lotQty("K7"), 0);
    }

    @Test
    public void aLowerCaseItemCodeIsConfirmedOnItsRow() {
        // WW4's second row is of item m3, written in lower case.
        scan(transNo, "WW4", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "K8", Color.BLUE, "条码扫描成功!");
        confirm("3", Color.BLUE, "退货数量记录成功!");
        // Table row 1 shows the confirmed 3.0, so K8 was placed on the m3 row.
        assertEquals("3.0", Screens.cell(table, 1, "本次数量"));
    }
}
