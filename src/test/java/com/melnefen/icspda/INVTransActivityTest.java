/*
 * Drives the one-step transfer screen through Robolectric against a web service started with its
 * Transfer data. enter blanks the message line, types into the field with the given id and waits
 * for the expected colour and text, so each step checks its own answer. The main test scans an
 * order, a bin and lots, undoes and redoes a lot, submits, and then reads the lots, the order line
 * and the transfer records from the service's store. The other two cover a bin answered while the
 * order is still loading and an order whose lines the service fails to supply.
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
import com.google.gson.JsonParser;
import com.melnefen.icspda.activity.INVTransActivity;
import com.melnefen.icspda.entity.ItemLotData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.PdaService;
import webservice.Store;

/** 一步调入: two lots of an order's line move from the source warehouse into a bin of the target warehouse. */
@RunWith(RobolectricTestRunner.class)
public class INVTransActivityTest {
    private PdaService service;
    private INVTransActivity activity;
    private TextView tvMsg;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("Transfer");
        activity = Robolectric.buildActivity(INVTransActivity.class).setup().get();
        tvMsg = activity.findViewById(R.id.tv_msg);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    private void enter(int field, String text, int color, String expected) {
        tvMsg.setText("");
        ((EditText) activity.findViewById(field)).setText(text);
        Screens.waitForMessage(tvMsg, color, expected);
    }

    @Test
    public void lotsMoveIntoTheTargetBinAndTheLineGrows() {
        // A bin scanned before any order is refused.
        enter(R.id.et_toBin, "B1", Color.RED, "目标库位与源头单据不符，请确认后重新扫描!");
        enter(R.id.et_transferNo, "T1", Color.BLUE, "源头单据扫描成功!");
        enter(R.id.et_toBin, "B1", Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barCode, "L1", Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barCode, "L2", Color.BLUE, "调拨数量记录成功!");
        SmartTable<?> table = activity.findViewById(R.id.table);
        // This is the first row object of the table; the wait below reads it again, so the undo
        // has to change this same object.
        ItemLotData line = (ItemLotData) table.getTableData().getT().get(0);
        // 50 is L1's 30 plus L2's 20, the quantities the lots still hold after the move.
        assertEquals(50, Double.parseDouble(line.getCurrentQty()), 0);

        ((RadioButton) activity.findViewById(R.id.rbOut)).setChecked(true);
        ((EditText) activity.findViewById(R.id.et_barCode)).setText("L2");
        Screens.waitUntil("L2 undone", () -> Double.parseDouble(line.getCurrentQty()) == 30);
        ((RadioButton) activity.findViewById(R.id.rbIn)).setChecked(true);
        enter(R.id.et_barCode, "L2", Color.BLUE, "调拨数量记录成功!");
        // Scanning L2 again in in mode is refused as a duplicate.
        enter(R.id.et_barCode, "L2", Color.RED, "请勿扫描重复条码!");

        tvMsg.setText("");
        ((Button) activity.findViewById(R.id.btn_ok)).performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "调拨成功!");
        tvMsg.setText("");
        ((Button) activity.findViewById(R.id.btn_ok)).performClick();
        // The submit empties the scanned list, so a second submit is refused.
        Screens.waitForMessage(tvMsg, Color.RED, "请先扫描条码!");

        Store store = service.getStore();
        for (String lotNo : new String[]{"L1", "L2"}) {
            JsonObject lot = store.lot(lotNo);
            // Both lots now lie in WH2, bin B1, in state stock.
            assertEquals("WH2/B1/stock", Store.str(lot, "WHCode") + "/" + Store.str(lot, "BinCode") + "/" + Store.str(lot, "State"));
        }
        assertEquals(30, Store.qty(store.lot("L1"), "LotQty"), 0);
        assertEquals(20, Store.qty(store.lot("L2"), "LotQty"), 0);
        JsonObject orderLine = store.find("transfers", "TransferNo", "T1").getAsJsonArray("Lines").get(0).getAsJsonObject();
        // The one-step move books the 50 on the order line as both out and in.
        assertEquals(50, Store.qty(orderLine, "OutQty"), 0);
        assertEquals(50, Store.qty(orderLine, "InQty"), 0);
        // Two transfer records, one for each of the two lots.
        assertEquals(2, store.table("transferRecords").size());
    }

    @Test
    public void aBinAnsweredWhileTheOrderWaitsLeavesTheOrderItsOwnLines() throws Exception {
        ((EditText) activity.findViewById(R.id.et_transferNo)).setText("T1");
        Screens.waitForPost(activity, 0);
        ((EditText) activity.findViewById(R.id.et_toBin)).setText("B1");
        Screens.waitForPost(activity, 2);
        // After both answers the bin scan still succeeds, and L1 goes onto the order's own line.
        enter(R.id.et_toBin, "B1", Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barCode, "L1", Color.BLUE, "调拨数量记录成功!");
    }

    @Test
    public void anOrderWhoseLinesCannotBeHadShowsTheFailureAndLoadsNothing() {
        // the order passes its check, but the service fails on its lines
        service.getStore().add("transfers", JsonParser.parseString("{\"TransferNo\": \"T9\", \"Lines\": [{\"TransferLine\": "
                + "[\"1\", \"2\"], \"InvCode\": \"M1\", \"PlanQty\": 10, \"OutQty\": 0}]}").getAsJsonObject());
        tvMsg.setText("");
        ((EditText) activity.findViewById(R.id.et_transferNo)).setText("T9");
        // Any non-empty red text counts, since its wording is not checked.
        Screens.waitUntil("the failure", () -> tvMsg.length() > 0 && tvMsg.getCurrentTextColor() == Color.RED);
        // The failed order leaves the screen able to load T1 normally.
        enter(R.id.et_transferNo, "T1", Color.BLUE, "源头单据扫描成功!");
    }
}
