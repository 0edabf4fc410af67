/*
 * Runs the other-issue screen under Robolectric against a local PdaService with the "OtherOut"
 * data set, keeping its fields and buttons from setUp. A document is scanned first. Each lot is
 * then scanned, its offered quantity checked or changed, and recorded with confirm. OK issues the
 * recorded quantities, after which the store is read for the line's HasQty, each lot's LotQty and
 * the issue records. The tests cover a full issue followed by a refused rescan, a duplicate lot
 * undone in remove mode, deleting a row whose item recurs later in the document, and a lot held
 * back by first-in, first-out.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.OtherOutActivity;
import com.melnefen.icspda.entity.ItemLotData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import webservice.PdaService;
import webservice.Store;

/** 其他出库: lots scanned against an other-issue document are issued from stock onto its rows. */
@RunWith(RobolectricTestRunner.class)
public class OtherOutActivityTest {
    private PdaService service;
    private EditText transferNo, barCode, outQty;
    private Button btnConfirm, btnDel, btnOk;
    private RadioButton rbIn, rbOut;
    private TextView tvMsg;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("OtherOut");
        OtherOutActivity activity = Robolectric.buildActivity(OtherOutActivity.class).setup().get();
        transferNo = activity.findViewById(R.id.et_transferNo);
        barCode = activity.findViewById(R.id.et_barcode);
        outQty = activity.findViewById(R.id.et_outQty);
        btnConfirm = activity.findViewById(R.id.btn_confirm);
        btnDel = activity.findViewById(R.id.btn_del);
        btnOk = activity.findViewById(R.id.btn_ok);
        rbIn = activity.findViewById(R.id.rbIn);
        rbOut = activity.findViewById(R.id.rbOut);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void scanDocument() {
        // QT1 is the document most tests use.
        scanDocument("QT1");
    }

    private void scanDocument(String docNo) {
        Screens.step(tvMsg, () -> transferNo.setText(docNo), Color.BLUE, "源头单据扫描成功!");
    }

    /** Scans a lot, checks the offered quantity and confirms it. */
    private void scanAndConfirm(String lotNo, String offered) {
        barCode.setText(lotNo);
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        // Fails when the screen offers a different quantity, e.g. anything but "50.0" for L1 on
        // QT1.
        assertEquals(offered, outQty.getText().toString());
        btnConfirm.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "出库数量记录成功!");
    }

    /**
     * Only the first table row is read; the QT1 tests check just this row.
     */
    private ItemLotData shownRow() {
        return (ItemLotData) table.getTableData().getT().get(0);
    }

    /**
     * The first line of QT1 as held in the store, read after OK for its HasQty.
     */
    private JsonObject line() {
        return service.getStore().find("otherOuts", "DocNo", "QT1").getAsJsonArray("Lines").get(0).getAsJsonObject();
    }

    private double stock(String lotNo) {
        return Store.qty(service.getStore().lot(lotNo), "LotQty");
    }

    @Test
    public void twoLotsIssueTheWholeDocumentWhichIsThenRefused() {
        // The quantity and 确认 stay locked until a lot is accepted.
        assertFalse(outQty.isEnabled() || btnConfirm.isEnabled());
        scanDocument();
        // PlanQty is a string here, so it reads "60" without a decimal part.
        assertEquals("60", shownRow().getPlanQty());

        barCode.setText("L1");
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        assertTrue(outQty.isEnabled() && btnConfirm.isEnabled());
        // L1 holds 50 and all of it is offered; the test empties the field, gets a red refusal,
        // and then records 40.
        assertEquals("50.0", outQty.getText().toString());
        outQty.setText("");
        btnConfirm.performClick();
        Screens.waitForMessage(tvMsg, Color.RED, "请输入出库数量");
        outQty.setText("40");
        btnConfirm.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "出库数量记录成功!");

        // With 40 of the 60 planned recorded, L2 is offered the remaining 20.0, though it holds
        // 30. L2 also raises a not-the-oldest-lot confirmation dialog, and its 20 is still
        // recorded, so the row shows 60.0.
        scanAndConfirm("L2", "20.0");
        assertEquals("该批次不是最早入库的批次,确定用此条码出库吗?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("60.0", shownRow().getCurrentQty());

        // Issuing the full 60 gives the whole-document message. L1 keeps 50 − 40 = 10, L2 keeps 30
        // − 20 = 10, and two otherOutRecords are written.
        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "整单出库成功!");
        assertEquals(60, Store.qty(line(), "HasQty"), 0);
        assertEquals(10, stock("L1"), 0);
        assertEquals(10, stock("L2"), 0);
        assertEquals(2, service.getStore().table("otherOutRecords").size());

        // QT1 is refused once fully issued, and with nothing recorded OK is refused too.
        transferNo.setText("QT1");
        Screens.waitForMessage(tvMsg, Color.RED, "该移库单已完成杂发，请勿重复操作！");
        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.RED, "请先扫描条码!");
    }

    @Test
    public void aRecordedLotIsRefusedAgainAndUndoneInRemoveMode() {
        scanDocument();
        scanAndConfirm("L1", "50.0");

        // L1 scanned again in add mode is a duplicate. In remove mode it sets the row back to 0.0,
        // checked on the row rather than by a message.
        barCode.setText("L1");
        Screens.waitForMessage(tvMsg, Color.RED, "请勿扫描重复条码!");

        rbOut.setChecked(true);
        barCode.setText("L1");
        Screens.waitUntil("L1 undone", () -> "0.0".equals(shownRow().getCurrentQty()));

        rbIn.setChecked(true);
        // With L1 undone, L2 is offered its whole 30. Issuing 30 of the 60 planned gives the plain
        // success message: HasQty is 30, L1 keeps 50 and L2 drops to 0.
        scanAndConfirm("L2", "30.0");
        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "出库成功!");
        assertEquals(30, Store.qty(line(), "HasQty"), 0);
        assertEquals(50, stock("L1"), 0);
        assertEquals(0, stock("L2"), 0);
    }

    @Test
    public void removingRowOneKeepsTheLotsOfRowEleven() {
        scanDocument("QT2");
        // L1's 20 fill row 1 and row 11 of the same item
        scanAndConfirm("L1", "20.0");
        // Deleting table row 0, row 1 of M1, must not take back L1's part on row 11. The issue
        // still goes through and leaves L1 at 40.
        Screens.tapRow(table, 0);
        Screens.step(tvMsg, btnDel::performClick, Color.BLUE, "物料编码:M1,移除成功!");

        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "出库成功!");
        assertEquals(40, stock("L1"), 0);
    }

    @Test
    public void aLotThatFirstInFirstOutForbidsIsNotTaken() {
        scanDocument("QT2");
        // The refusal comes as a dialog, not in tv_msg, so the wait is for the dialog to appear.
        barCode.setText("L4");
        Screens.waitUntil("FIFO notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // once the document is scanned again, no quantity has been offered for L4
        scanDocument("QT2");
        assertEquals("", outQty.getText().toString());

        // The permitted lot L3 is accepted with 5.0 offered and recorded.
        scanAndConfirm("L3", "5.0");
    }
}
