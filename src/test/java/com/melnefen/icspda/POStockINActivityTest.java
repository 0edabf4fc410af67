/*
 * Drives the put-away screen against the Purchase test data. A bin is scanned into stackNo, then
 * lot barcodes into barCode, and each accepted lot becomes a table row; btnOk puts every listed
 * lot into stock. Both fields react to setText alone, with no Enter key. The rbIn and rbOut radio
 * buttons decide whether a scanned lot is added to the list or taken off it. Checks read the
 * message line through Screens and each lot's State, BinCode, WHCode and LotQty in the service's
 * store.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.POStockINActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import webservice.PdaService;
import webservice.Store;

/** 采购上架: received lots are scanned into bins and put into stock there. */
@RunWith(RobolectricTestRunner.class)
public class POStockINActivityTest {
    private PdaService service;
    private EditText stackNo, barCode;
    private RadioButton rbIn, rbOut;
    private Button btnDel, btnOk;
    private TextView tvMsg;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("Purchase");
        POStockINActivity activity = Robolectric.buildActivity(POStockINActivity.class).setup().get();
        stackNo = activity.findViewById(R.id.et_stackno);
        barCode = activity.findViewById(R.id.et_barcode);
        rbIn = activity.findViewById(R.id.rbIn);
        rbOut = activity.findViewById(R.id.rbOut);
        btnDel = activity.findViewById(R.id.btn_del);
        btnOk = activity.findViewById(R.id.btn_ok);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void scanBin(String bin) {
        stackNo.setText(bin);
        Screens.waitForMessage(tvMsg, Color.BLUE, "库位条码扫描成功!");
    }

    /** A lot taken in (or, in rbOut, off the list) blanks the message line. */
    private void scanLot(String lot) {
        // Setting the line to x first stops the wait from passing on an old blank line, since
        // success shows as empty white text.
        tvMsg.setText("x");
        barCode.setText(lot);
        Screens.waitForMessage(tvMsg, Color.WHITE, "");
    }

    /**
     * The warehouse is never scanned; in this data it follows the bin, so A1 gives WH1 and B1
     * gives WH2.
     */
    private void assertInStock(String lotNo, String bin, String warehouse, double qty) {
        JsonObject lot = service.getStore().lot(lotNo);
        assertEquals("stock", Store.str(lot, "State"));
        assertEquals(bin, Store.str(lot, "BinCode"));
        assertEquals(warehouse, Store.str(lot, "WHCode"));
        assertEquals(qty, Store.qty(lot, "LotQty"), 0);
    }

    @Test
    public void twoLotsGoIntoStockInTheScannedBin() {
        scanBin("A1");
        scanLot("L7");
        scanLot("L8");
        // A repeat scan of L7 is refused and the table stays at two rows; scanLot is not used here
        // because it waits for a blank line.
        barCode.setText("L7");
        Screens.waitForMessage(tvMsg, Color.RED, "物料条码已扫描，请勿重复扫描!");
        assertEquals(2, table.getTableData().getT().size());

        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "入库成功!");
        assertInStock("L7", "A1", "WH1", 12);
        assertInStock("L8", "A1", "WH1", 80);
        // Both lots are booked under a single stock-in record.
        assertEquals(1, service.getStore().table("stockIns").size());
    }

    @Test
    public void eachLotKeepsItsBinAndRowsComeOffByRbOutOrDelete() {
        scanBin("A1");
        scanLot("L7");
        // Each lot keeps the bin that was current when it was scanned: L8 goes to B1 even though
        // L7 was scanned under A1.
        scanBin("B1");
        scanLot("L8");
        // With rbOut checked, scanning L8 again takes its row off instead of refusing it as a
        // duplicate.
        rbOut.setChecked(true);
        scanLot("L8");
        assertEquals(1, table.getTableData().getT().size());
        rbIn.setChecked(true);
        scanLot("L8");

        // tapRow selects row 0, which holds L7, and the screen names it; btnDel then removes the
        // selected row.
        Screens.tapRow(table, 0);
        Screens.waitForMessage(tvMsg, Color.RED, "当前选中第0行,物料条码为:L7");
        btnDel.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "物料条码:L7,移除成功!");

        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "入库成功!");
        assertInStock("L8", "B1", "WH2", 80);
        // L7 was removed before OK, so it stays received and is not put away.
        assertEquals("received", Store.str(service.getStore().lot("L7"), "State"));
    }

    @Test
    public void lotsNotReceivedOrPutAwayMeanwhileAreRefused() {
        scanBin("A1");
        barCode.setText("L9");
        Screens.waitForMessage(tvMsg, Color.RED, "条码不存在:L9");
        // L1 is already in stock, and L5 has arrived but has not been confirmed, which is the
        // state the arrival test starts from.
        barCode.setText("L1");
        Screens.waitForMessage(tvMsg, Color.RED, "条码已入库:L1");
        barCode.setText("L5");
        Screens.waitForMessage(tvMsg, Color.RED, "条码尚未到货确认:L5");

        scanLot("L7");
        scanLot("L8");
        // Changes the store after L8 was listed, so the refusal must come from a check made when
        // OK is pressed, not only at scan time.
        service.getStore().lot("L8").addProperty("State", "stock");
        btnOk.performClick();
        Screens.waitForMessage(tvMsg, Color.RED, "条码已入库:L8");
        // The refusal is all or nothing: L7, which was listed and still valid, is not stocked
        // either, and no stock-in record is written.
        assertEquals("received", Store.str(service.getStore().lot("L7"), "State"));
        assertEquals(0, service.getStore().table("stockIns").size());
    }

    @Test
    public void aLotWhoseRowsCannotBeReadIsNotListed() throws Exception {
        // the lot passes its check, but the service answers its rows with nothing
        Screens.failWith(service, Map.of("CheckLotNoForStockIn", "{\"Code\":\"0\"}"), tvMsg, () -> barCode.setText("L7"));
        // After the failed listing of L7, a normal bin scan and L8 scan still work, and the table
        // holds only L8's row.
        scanBin("A1");
        scanLot("L8");
        assertEquals(1, table.getTableData().getT().size());
    }
}
