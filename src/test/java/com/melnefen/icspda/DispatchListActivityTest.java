/*
 * Drives the dispatch screen through Robolectric against a web service started with the
 * DispatchList data, then reads the service's store after each submit. setUp builds the activity,
 * looks up its fields and hooks the message line so every text it takes is kept in shown, which
 * lets a test prove that a message never appeared. The scan and confirm helpers blank the message
 * line before they act, so each awaited message belongs to the step just taken. The line and stock
 * helpers read order SO1's lines and lot quantities back from the store, and tearDown stops the
 * service.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.DispatchListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import webservice.PdaService;
import webservice.Store;

/** 销售发货: lots and cartons scanned against a sales order are shipped; the order and the lots show it. */
@RunWith(RobolectricTestRunner.class)
public class DispatchListActivityTest {
    private PdaService service;
    private Store store;
    private DispatchListActivity activity;
    private EditText transNo;
    private EditText barCode;
    private EditText outQty;
    private TextView tvMsg;
    private SmartTable<?> table;
    /**
     * Every text the message line takes, in order, including the blanks the helpers write; the
     * watcher added in setUp fills it, and tests clear it just before the step they check.
     */
    private final List<String> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("DispatchList");
        store = service.getStore();
        activity = Robolectric.buildActivity(DispatchListActivity.class).setup().get();
        transNo = activity.findViewById(R.id.et_transferNo);
        barCode = activity.findViewById(R.id.et_barcode);
        outQty = activity.findViewById(R.id.et_outQty);
        tvMsg = activity.findViewById(R.id.tv_msg);
        table = activity.findViewById(R.id.table);
        tvMsg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Blanking the message line first means a message awaited next cannot be the one left from the
     * previous step, even when the same text comes back.
     */
    private void scan(EditText field, String text) {
        tvMsg.setText("");
        field.setText(text);
    }

    /**
     * Enters the quantity for the barcode just read and presses confirm; the message line is
     * blanked first for the same reason as in scan.
     */
    private void confirm(String qty) {
        tvMsg.setText("");
        outQty.setText(qty);
        activity.findViewById(R.id.btn_confirm).performClick();
    }

    /**
     * Looks for the SO1 line whose VouchRow equals row exactly, and fails the test with an
     * AssertionError when none matches.
     */
    private JsonObject line(String row) {
        for (var line : store.find("salesOrders", "SOCode", "SO1").getAsJsonArray("Lines")) {
            if (Store.str(line.getAsJsonObject(), "VouchRow").equals(row)) {
                return line.getAsJsonObject();
            }
        }
        throw new AssertionError("no line " + row);
    }

    private double stock(String lotNo) {
        return Store.qty(store.lot(lotNo), "LotQty");
    }

    /**
     * Shared start: SO1 loads, LA proposes its 30, and confirming all 30 puts 30.0 in the first
     * table row, which later steps add to.
     */
    private void loadOrderAndRecordLotA() {
        scan(transNo, "SO1");
        Screens.waitForMessage(tvMsg, Color.BLUE, "源头单据扫描成功!");
        scan(barCode, "LA");
        Screens.waitUntil("LA's quantity", () -> outQty.getText().toString().equals("30.0"));
        confirm("30");
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        assertEquals("30.0", Screens.cell(table, 0, "本次数量"));
    }

    @Test
    public void shipsTwoLotsAndACartonOfTwoLots() {
        loadOrderAndRecordLotA();

        // LB is younger than LA, still in stock: a FIFO warning; the row has only 10 left of LB's 20.
        scan(barCode, "LB");
        Screens.waitUntil("LB's quantity", () -> outQty.getText().toString().equals("20.0"));
        // Here the FIFO notice is only a warning: once it is dismissed, the lot can still be
        // confirmed.
        AlertDialog fifo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该批次不是最早入库的批次,确定用此条码出库吗?", shadowOf(fifo).getMessage().toString());
        fifo.dismiss();
        confirm("20");
        // 20 is more than the 10 the row has left after LA's 30, so the pick is refused and the
        // row stays at 30.0.
        Screens.waitForMessage(tvMsg, Color.RED, "输入数量超出了剩余已发数量，请确认后重新输入数量");
        assertEquals("30.0", Screens.cell(table, 0, "本次数量"));
        confirm("5");
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        // A second pick from LB fits the row's last 5.
        scan(barCode, "LB");
        // LB now proposes 15.0, its 20 less the 5 already picked from it on this screen.
        Screens.waitUntil("LB's second quantity", () -> outQty.getText().toString().equals("15.0"));
        confirm("5");
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        assertEquals("40.0", Screens.cell(table, 0, "本次数量"));

        // The carton brings both its lots at their full quantities; it fits the row's 60, so no warning.
        shown.clear();
        // shown was cleared just before, so the check below covers only messages from the carton
        // scan.
        scan(barCode, "BFC1");
        Screens.waitUntil("the carton's lots", () -> Screens.cell(table, 1, "本次数量").equals("40.0"));
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");
        assertFalse(shown.toString(), shown.contains("物料M2数量已超单据剩余未发数量，不能整箱出库!"));

        tvMsg.setText("");
        activity.findViewById(R.id.btn_ok).performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "出库成功!");
        // After a successful submit the order number is blanked and the table keeps a single blank
        // row.
        assertEquals("", transNo.getText().toString());
        assertEquals(1, table.getTableData().getT().size());
        // The blank row left by the reset is no order row.
        Screens.step(tvMsg, () -> activity.findViewById(R.id.btn_ok).performClick(), Color.RED, "请先扫描条码!");

        assertEquals(50.0, Store.qty(line("1"), "HasQuantity"), 0);
        assertEquals(40.0, Store.qty(line("2"), "HasQuantity"), 0);
        assertEquals(0.0, stock("LA"), 0);
        assertEquals(10.0, stock("LB"), 0);
        assertEquals(0.0, stock("LC"), 0);
        assertEquals(0.0, stock("LD"), 0);
        // One dispatch record for the whole submit, with four lines for the five picks made.
        assertEquals(1, store.table("dispatchRecords").size());
        assertEquals(4, store.table("dispatchRecords").get(0).getAsJsonArray("Lines").size());
    }

    @Test
    public void aCartonThatExceedsTheOrderIsRefusedWhole() {
        // Row 2 has 30 of M2 open; the carton holds 25 + 15 of it.
        Store.setQty(line("2"), "HasQuantity", 30);
        loadOrderAndRecordLotA();
        // Keeps row 2's shown value so the assertion below can prove the carton added nothing to
        // it.
        String before = Screens.cell(table, 1, "本次数量");

        shown.clear();
        scan(barCode, "BFC1");
        // Each of the carton's lots (25 and 15) would fit the 30 on its own, but their 40 does
        // not, so neither lot may be taken.
        Screens.waitUntil("the carton warning", () -> shown.contains("物料M2数量已超单据剩余未发数量，不能整箱出库!"));
        // Scanning the unknown LX afterwards gives its own red message, and row 2 still shows its
        // earlier value, with no success message ever shown.
        Screens.step(tvMsg, () -> barCode.setText("LX"), Color.RED, "条码不存在!");
        assertEquals(before, Screens.cell(table, 1, "本次数量"));
        assertFalse(shown.toString(), shown.contains("条码扫描成功!"));
    }

    @Test
    public void aLotHeldBackByEnforcedFifoIsNotRead() {
        // Setting FIFO on item M1 in the store turns the warning seen in the first test into a
        // refusal of the same LB scan.
        store.item("M1").addProperty("FIFO", true);
        scan(transNo, "SO1");
        Screens.waitForMessage(tvMsg, Color.BLUE, "源头单据扫描成功!");

        // LB is younger than LA, which is still in stock.
        scan(barCode, "LB");
        Screens.waitUntil("the FIFO refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog fifo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!", shadowOf(fifo).getMessage().toString());
        fifo.dismiss();
        // A refused lot leaves confirm disabled and no proposed quantity, and a following unknown
        // barcode does not change either.
        assertFalse(activity.findViewById(R.id.btn_confirm).isEnabled());
        Screens.step(tvMsg, () -> barCode.setText("LX"), Color.RED, "条码不存在!");
        assertEquals("", outQty.getText().toString());
        assertFalse(activity.findViewById(R.id.btn_confirm).isEnabled());
    }

    @Test
    public void anUnknownOrderIsRefusedAPalletBringsItsLotsAndOutModeTakesALotOff() {
        // An unknown order number gets a red message and leaves the screen able to load SO1 next.
        scan(transNo, "SO9");
        Screens.waitForMessage(tvMsg, Color.RED, "源头单据不存在!");
        loadOrderAndRecordLotA();

        scan(barCode, "BFP1");
        Screens.waitUntil("the pallet's lots", () -> Screens.cell(table, 1, "本次数量").equals("40.0"));
        Screens.waitForMessage(tvMsg, Color.BLUE, "条码扫描成功!");

        ((RadioButton) activity.findViewById(R.id.rbOut)).performClick();
        // With the out radio button chosen, scanning LA again takes its 30 back off row 1 instead
        // of adding to it.
        scan(barCode, "LA");
        Screens.waitForMessage(tvMsg, Color.RED, "已移除!");
        assertEquals("0.0", Screens.cell(table, 0, "本次数量"));

        tvMsg.setText("");
        activity.findViewById(R.id.btn_ok).performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "出库成功!");
        assertEquals(30.0, stock("LA"), 0);
        assertEquals(10.0, Store.qty(line("1"), "HasQuantity"), 0);
        assertEquals(0.0, stock("LC"), 0);
        assertEquals(0.0, stock("LD"), 0);
        assertEquals(40.0, Store.qty(line("2"), "HasQuantity"), 0);
    }
}
