/*
 * Drives the material-issue screen through Robolectric against a web service started with its
 * INVOut data, then checks lots, requisition rows and issue records in the service's store. scan
 * and confirm wrap each action in Screens.step with the colour and text the message line should
 * show, so every step asserts its own outcome. qty reads a stock figure found by any key, and line
 * picks a requisition row by its 0-based position in Lines. Besides scans and submits, the tests
 * cover a lot scanned while its requisition is still loading, rows told apart by warehouse and by
 * row number, first-in-first-out holds and a lower-case item code.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.INVOutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.PdaService;
import webservice.Store;

/** 材料出库: lots scanned against a requisition are issued from stock onto its rows. */
@RunWith(RobolectricTestRunner.class)
public class INVOutActivityTest {
    private PdaService service;
    private INVOutActivity activity;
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
        service = Screens.startService("INVOut");
        activity = Robolectric.buildActivity(INVOutActivity.class).setup().get();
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

    private void confirm(String qty, int color, String expected) {
        outQty.setText(qty);
        Screens.step(tvMsg, confirm::performClick, color, expected);
    }

    /**
     * Looks a table up by key and reads its LotQty field; the tests use it only on lots.
     */
    private double qty(String table, String key, String code) {
        return Store.qty(service.getStore().find(table, key, code), "LotQty");
    }

    /**
     * row is a position in Lines, 0 for the first row, not the row's own number.
     */
    private JsonObject line(String vouchCode, int row) {
        return service.getStore().find("requisitions", "VouchCode", vouchCode)
                .getAsJsonArray("Lines").get(row).getAsJsonObject();
    }

    @Test
    public void twoLotsOnOneRowIssueTheWholeRequisition() {
        scan(transNo, "LL1", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "L1", Color.BLUE, "条码扫描成功!");
        // The proposal here is L1's whole 5.
        assertEquals("5.0", outQty.getText().toString());
        // 6 is more than L1 holds, so the pick is refused.
        confirm("6", Color.RED, "出库数量不能大于条码数量");
        confirm("5", Color.BLUE, "退货数量记录成功!");
        scan(barCode, "L2", Color.BLUE, "条码扫描成功!");
        // L2 proposes 3.0, what the row still needs after L1's 5, even though L2 holds 20 and ends
        // at 17.
        assertEquals("3.0", outQty.getText().toString());
        confirm("3", Color.BLUE, "退货数量记录成功!");
        assertEquals("8.0", Screens.cell(table, 0, "本次数量"));
        // Row 0 has had all 8 it needs, so L5 is refused.
        scan(barCode, "L5", Color.RED, "当前扫描的物料已领完!");

        // With every row covered, the success message names the whole requisition, unlike the
        // partial issue in the next test.
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "整单出库成功!");
        assertEquals(0, qty("lots", "LotNo", "L1"), 0);
        assertEquals(17, qty("lots", "LotNo", "L2"), 0);
        assertEquals(7, qty("lots", "LotNo", "L5"), 0);
        // Row 0's issued quantity reaches 10 with this screen's 8.
        assertEquals(10, Store.qty(line("LL1", 0), "HasQuantity"), 0);
        assertEquals(1, service.getStore().table("materialOuts").size());
        scan(transNo, "LL1", Color.RED, "该领料单已扫码出库，不能重复扫描!");
    }

    @Test
    public void refusedDocumentsAndLotsLeaveTheRestToIssue() {
        scan(transNo, "NOPE", Color.RED, "源头单据不存在!");
        scan(transNo, "LL2", Color.RED, "该领料单已扫码出库，不能重复扫描!");
        // LL3 got a row after its last issue: the merge record is deleted on request.
        scan(transNo, "LL3", Color.BLUE, "源头单据扫描成功!");
        // LL3 loads and then asks about its merge record in a dialog; the positive button deletes
        // MergedRows from the requisition.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Screens.step(tvMsg, () -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(), Color.BLUE, "删除成功");
        assertFalse(service.getStore().find("requisitions", "VouchCode", "LL3").has("MergedRows"));

        scan(transNo, "LL3", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "NOPE", Color.RED, "条码不存在!");
        // The lot checks come in turn: an unknown barcode, a lot that does not match the row, and
        // a lot with no stock.
        scan(barCode, "L4", Color.RED, "条码对应物料/项目号/批次/仓库与生产工单不符!");
        scan(barCode, "L3", Color.RED, "条码库存为零,请确认!");
        scan(barCode, "L1", Color.BLUE, "条码扫描成功!");
        confirm("5", Color.BLUE, "退货数量记录成功!");
        // 移除 takes a scanned lot back off its row.
        scan(barCode, "L5", Color.BLUE, "条码扫描成功!");
        confirm("5", Color.BLUE, "退货数量记录成功!");
        rbOut.performClick();
        barCode.setText("L5");
        // In out mode L5's 5 comes off row 0 again, leaving L1's 5; the mode is set back to in
        // before submitting.
        Screens.waitUntil("L5 taken back", () -> Screens.cell(table, 0, "本次数量").equals("5.0"));
        rbIn.performClick();
        // Only part of LL3 is issued, so the plain success message appears.
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        assertEquals(0, qty("lots", "LotNo", "L1"), 0);
        assertEquals(7, qty("lots", "LotNo", "L5"), 0);
        assertEquals(5, Store.qty(line("LL3", 0), "HasQuantity"), 0);
        // The submit writes MergedRows back, now as 2.
        assertEquals(2, service.getStore().find("requisitions", "VouchCode", "LL3").get("MergedRows").getAsInt());
    }

    @Test
    public void aLotIsBookedOnTheRowOfItsWarehouse() {
        // LL4 has M1 on a WH1 row with 4 left and on a WH2 row; the WH2 lot L6 holds 5.
        scan(transNo, "LL4", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "L6", Color.BLUE, "条码扫描成功!");
        confirm("5", Color.BLUE, "退货数量记录成功!");
        // The WH1 row keeps its untouched 0 although its item matches, because L6 lies in WH2.
        assertEquals("0", Screens.cell(table, 0, "本次数量"));
        assertEquals("5.0", Screens.cell(table, 1, "本次数量"));
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        assertEquals(0, qty("lots", "LotNo", "L6"), 0);
        // Row 0's issued quantity stays 6 while row 1 gets L6's 5.
        assertEquals(6, Store.qty(line("LL4", 0), "HasQuantity"), 0);
        assertEquals(5, Store.qty(line("LL4", 1), "HasQuantity"), 0);
    }

    @Test
    public void aLotScannedWhileTheRequisitionLoadsIsReadAgainstIt() throws Exception {
        // The lot is scanned before the screen has shown the requisition's rows.
        shadowOf(Looper.getMainLooper()).idle();
        transNo.setText("LL1");
        Screens.waitForPost(activity, 0);
        barCode.setText("L1");
        Screens.waitForPost(activity, 7);
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        // The lot must still land on row 1 and propose L1's 5.0, just as after a normal load.
        assertEquals("1", Screens.cell(table, 0, "序号"));
        assertEquals("5.0", outQty.getText().toString());
    }

    @Test
    public void removingRow1KeepsTheLotsOfRow11() {
        // LL5 has M1 on rows 1 and 11; the WH2 lot L6 goes on row 11.
        scan(transNo, "LL5", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "L6", Color.BLUE, "条码扫描成功!");
        confirm("5", Color.BLUE, "退货数量记录成功!");
        // Selects the first table row, row 1, for removal.
        Screens.tapRow(table, 0);
        Screens.step(tvMsg, del::performClick, Color.BLUE, "物料编码:M1,移除成功!");
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        // Row 11 still issues L6's 5, so removing row 1 did not take row 11's lot with it.
        assertEquals(5, Store.qty(line("LL5", 1), "HasQuantity"), 0);
    }

    @Test
    public void aLotThatFirstInFirstOutHoldsBackIsNotTaken() {
        scan(transNo, "LL6", Color.BLUE, "源头单据扫描成功!");
        // M2 goes out first in, first out: L8 waits until the earlier L7 is out.
        barCode.setText("L8");
        Screens.waitUntil("first-in-first-out notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("请扫描最早的批次!"));
        // L7 is then accepted, and after the submit L8 still holds its 2.
        scan(barCode, "L7", Color.BLUE, "条码扫描成功!");
        confirm("2", Color.BLUE, "退货数量记录成功!");
        Screens.step(tvMsg, ok::performClick, Color.BLUE, "出库成功!");
        assertEquals(2, qty("lots", "LotNo", "L8"), 0);
    }

    @Test
    public void aLowerCaseItemCodeIsConfirmedOnItsRow() {
        // LL6's second row is of item m3, written in lower case.
        scan(transNo, "LL6", Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "L9", Color.BLUE, "条码扫描成功!");
        confirm("3", Color.BLUE, "退货数量记录成功!");
        // The pick lands on the m3 row at index 1, so the item is matched despite the lower-case
        // code.
        assertEquals("3.0", Screens.cell(table, 1, "本次数量"));
    }
}
