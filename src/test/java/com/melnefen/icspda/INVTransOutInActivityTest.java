/*
 * Drives the transfer-out screen and then the transfer-in screen under Robolectric. They run
 * against a local PdaService started with the "Transfer" data set, and each step is checked by the
 * colour and text shown in tv_msg. The helpers open, enter and press all work on the shared
 * activity and tvMsg fields. So open must run before the others, and each later call to open
 * switches every helper to the new screen. After the screens act, place and line read the
 * service's store directly, so each test checks what the screen showed and what was written.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnefen.icspda.activity.INVTransInActivity;
import com.melnefen.icspda.activity.INVTransOutActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import webservice.PdaService;
import webservice.Store;

/** 两步调出 then 两步调入: two lots of an order's line go into transit, one in part, and are received into a target bin. */
@RunWith(RobolectricTestRunner.class)
public class INVTransOutInActivityTest {
    /**
     * A new service is started before each test and stopped after it.
     */
    private PdaService service;
    private Activity activity;
    private TextView tvMsg;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("Transfer");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * setup() takes the screen through its whole start-up before the helpers touch it. The
     * previous screen is left as it is and is not torn down.
     */
    private void open(Class<? extends Activity> screen) {
        activity = Robolectric.buildActivity(screen).setup().get();
        tvMsg = activity.findViewById(R.id.tv_msg);
    }

    /**
     * The message line is cleared first, so a leftover message equal to the expected one cannot
     * satisfy the wait before the screen has answered. Setting the field's text is the whole scan;
     * no button is pressed.
     */
    private void enter(int field, String text, int color, String expected) {
        tvMsg.setText("");
        ((EditText) activity.findViewById(field)).setText(text);
        Screens.waitForMessage(tvMsg, color, expected);
    }

    private void press(int button, int color, String expected) {
        Screens.step(tvMsg, () -> activity.findViewById(button).performClick(), color, expected);
    }

    /**
     * Parses the JSON and adds it to the store's transfers table, so a test can add an order
     * beyond the data set before opening a screen.
     */
    private void addOrder(String json) {
        service.getStore().add("transfers", JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * Keeps the lots whose LotNo matches and formats the row-th match as warehouse/bin/state/lot
     * quantity/transit quantity. A second match appears when a part of a lot is received: after
     * receipt, L4 row 0 is "WH1/A1/stock/10.0/0.0" and row 1 is "WH2/B1/stock/15.0/0.0".
     */
    private String place(String lotNo, int row) {
        List<JsonObject> rows = service.getStore().table("lots");
        rows.removeIf(lot -> !Store.str(lot, "LotNo").equals(lotNo));
        JsonObject lot = rows.get(row);
        return Store.str(lot, "WHCode") + "/" + Store.str(lot, "BinCode") + "/" + Store.str(lot, "State") + "/"
                + Store.qty(lot, "LotQty") + "/" + Store.qty(lot, "TransitQty");
    }

    /**
     * Reads only the first line of order T2, so the T3 test checks its lots through place instead.
     */
    private double line(String key) {
        JsonObject order = service.getStore().find("transfers", "TransferNo", "T2");
        return Store.qty(order.getAsJsonArray("Lines").get(0).getAsJsonObject(), key);
    }

    @Test
    public void lotsShippedOutAreReceivedIntoTheTargetBin() {
        // L3's whole 40 is offered and shipped. L4 offers 25, but only 15 is shipped, so the order
        // line's OutQty becomes 40 + 15 = 55.
        open(INVTransOutActivity.class);
        EditText outQty = activity.findViewById(R.id.et_outQty);
        enter(R.id.et_transferNo, "T2", Color.BLUE, "源头单据扫描成功!");
        enter(R.id.et_barcode, "L3", Color.BLUE, "条码扫描成功!");
        assertEquals("40.0", outQty.getText().toString());
        press(R.id.btn_confirm, Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barcode, "L4", Color.BLUE, "条码扫描成功!");
        assertEquals("25.0", outQty.getText().toString());
        outQty.setText("");
        // An emptied quantity is refused in red before 15 is entered and confirmed.
        press(R.id.btn_confirm, Color.RED, "请输入正确的调出数量!");
        outQty.setText("15");
        press(R.id.btn_confirm, Color.BLUE, "调拨数量记录成功!");
        press(R.id.btn_ok, Color.BLUE, "调拨成功!");
        // The blank row left by the reset is no order line.
        press(R.id.btn_ok, Color.RED, "请先扫描条码!");
        // A lot shipped whole goes into transit with an empty bin and lot quantity 0. L4 keeps 10
        // in A1 and has 15 in transit.
        assertEquals("WH1//transit/0.0/40.0", place("L3", 0));
        assertEquals("WH1/A1/stock/10.0/15.0", place("L4", 0));
        assertEquals(55, line("OutQty"), 0);

        open(INVTransInActivity.class);
        // A lot scanned before the order and target bin is refused, so those two must come first
        // on this screen.
        enter(R.id.et_barcode, "L3", Color.RED, "请先扫描目标库位!");
        enter(R.id.et_transferNo, "T2", Color.BLUE, "源头单据扫描成功!");
        // Accepting the bin gives the same blue message that each accepted lot gives later.
        enter(R.id.et_toBin, "B1", Color.BLUE, "调拨数量记录成功!");
        tvMsg.setText("x");
        enter(R.id.et_barcode, "L3", Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barcode, "L4", Color.BLUE, "调拨数量记录成功!");
        // A lot already received on this screen is refused as a duplicate.
        enter(R.id.et_barcode, "L3", Color.RED, "请勿扫描重复条码!");
        press(R.id.btn_ok, Color.BLUE, "调拨成功!");
        press(R.id.btn_ok, Color.RED, "请先扫描条码!");
        // L3 arrives whole in WH2/B1. L4's 15 in transit becomes a second record in WH2/B1 while
        // its 10 stays in A1, so InQty totals 40 + 15 = 55.
        assertEquals("WH2/B1/stock/40.0/0.0", place("L3", 0));
        assertEquals("WH1/A1/stock/10.0/0.0", place("L4", 0));
        assertEquals("WH2/B1/stock/15.0/0.0", place("L4", 1));
        assertEquals(55, line("InQty"), 0);
        // Four records, matching two lots shipped and two received.
        assertEquals(4, service.getStore().table("transferRecords").size());
    }

    @Test
    public void aLotGoesOnTheItemsNextLineWhenTheFirstIsFull() {
        // two lines of the same item; the first is filled by a part of L3
        addOrder("{\"TransferNo\": \"T3\", \"Lines\": ["
                + "{\"TransferLine\": \"1\", \"InvCode\": \"M1\", \"OrderNo\": \"\", \"Batch\": \"\", \"FromWHCode\": \"WH1\", \"ToWHCode\": \"WH2\", \"PlanQty\": 10, \"OutQty\": 0, \"InQty\": 0},"
                + "{\"TransferLine\": \"2\", \"InvCode\": \"M1\", \"OrderNo\": \"\", \"Batch\": \"\", \"FromWHCode\": \"WH1\", \"ToWHCode\": \"WH2\", \"PlanQty\": 50, \"OutQty\": 0, \"InQty\": 0}]}");
        open(INVTransOutActivity.class);
        EditText outQty = activity.findViewById(R.id.et_outQty);
        enter(R.id.et_transferNo, "T3", Color.BLUE, "源头单据扫描成功!");
        enter(R.id.et_barcode, "L3", Color.BLUE, "条码扫描成功!");
        outQty.setText("10");
        press(R.id.btn_confirm, Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barcode, "L4", Color.BLUE, "条码扫描成功!");
        assertEquals("25.0", outQty.getText().toString());
        press(R.id.btn_confirm, Color.BLUE, "调拨数量记录成功!");
        press(R.id.btn_ok, Color.BLUE, "调拨成功!");
        assertEquals("WH1/A1/stock/30.0/10.0", place("L3", 0));
        assertEquals("WH1//transit/0.0/25.0", place("L4", 0));

        open(INVTransInActivity.class);
        enter(R.id.et_transferNo, "T3", Color.BLUE, "源头单据扫描成功!");
        enter(R.id.et_toBin, "B1", Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barcode, "L3", Color.BLUE, "调拨数量记录成功!");
        enter(R.id.et_barcode, "L4", Color.BLUE, "调拨数量记录成功!");
        press(R.id.btn_ok, Color.BLUE, "调拨成功!");
        assertEquals("WH2/B1/stock/10.0/0.0", place("L3", 1));
        assertEquals("WH2/B1/stock/25.0/0.0", place("L4", 0));
    }

    /**
     * waitForPost holds the screen at chosen points, so the lot's reply lands before the order's
     * lines are shown. The early lot is refused in red. Scanning it again afterwards is accepted
     * with L3's full 40 offered, which shows the order's lines were not left replaced or emptied.
     */
    @Test
    public void aLotAnsweredWhileTheOrderWaitsLeavesTheOrderItsOwnLines() throws Exception {
        // the lot's reply comes while the order's lines wait to be shown
        open(INVTransOutActivity.class);
        ((EditText) activity.findViewById(R.id.et_transferNo)).setText("T2");
        Screens.waitForPost(activity, 0);
        ((EditText) activity.findViewById(R.id.et_barcode)).setText("L3");
        Screens.waitForPost(activity, 3);
        Screens.waitForMessage(tvMsg, Color.RED, "条码对应的物料/仓库/项目号/批次与源头单据不符!");
        enter(R.id.et_barcode, "L3", Color.BLUE, "条码扫描成功!");
        assertEquals("40.0", ((EditText) activity.findViewById(R.id.et_outQty)).getText().toString());
    }

    /**
     * The same race on the transfer-in screen: the early bin is refused in red, and scanning B1
     * again is accepted once the order's lines are in place.
     */
    @Test
    public void aBinAnsweredWhileTheOrderWaitsLeavesTheOrderItsOwnLines() throws Exception {
        // the bin's reply comes while the order's lines wait to be shown
        open(INVTransInActivity.class);
        ((EditText) activity.findViewById(R.id.et_transferNo)).setText("T2");
        Screens.waitForPost(activity, 0);
        ((EditText) activity.findViewById(R.id.et_toBin)).setText("B1");
        Screens.waitForPost(activity, 2);
        Screens.waitForMessage(tvMsg, Color.RED, "目标库位与源头单据不符，请确认后重新扫描!");
        enter(R.id.et_toBin, "B1", Color.BLUE, "调拨数量记录成功!");
    }

    /**
     * T9's TransferLine is an array rather than a string.
     */
    @Test
    public void anOrderWhoseLinesCannotBeHadShowsTheFailureAndLoadsNothing() {
        // the order passes its check, but the service fails on its lines
        addOrder("{\"TransferNo\": \"T9\", \"Lines\": [{\"TransferLine\": [\"1\", \"2\"], \"InvCode\": \"M1\", \"PlanQty\": 10, \"OutQty\": 0, \"InQty\": 0}]}");
        // Each screen is opened in turn. The wait checks only for some red text, not its words.
        // The same screen must then still load T2.
        for (Class<? extends Activity> screen : List.of(INVTransOutActivity.class, INVTransInActivity.class)) {
            open(screen);
            tvMsg.setText("");
            ((EditText) activity.findViewById(R.id.et_transferNo)).setText("T9");
            Screens.waitUntil("the failure", () -> tvMsg.length() > 0 && tvMsg.getCurrentTextColor() == Color.RED);
            enter(R.id.et_transferNo, "T2", Color.BLUE, "源头单据扫描成功!");
        }
    }
}
