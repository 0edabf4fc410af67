/*
 * Drives the arrival confirmation screen under Robolectric against a local web service loaded with
 * the Purchase test data, then checks both the screen's message line and the service's store. Each
 * test scans a note number into asnNo, picks the note's lines in the spinner, types a quantity and
 * presses confirm for each line, then presses submit. The screen shows its results some time after
 * each action, so every check goes through Screens.waitForMessage. That helper runs the main
 * looper until the text and colour match, or fails after ten seconds.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.POArriveConfirmActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import webservice.PdaService;
import webservice.Store;

/** 到货确认: an arrival note's lines are received line by line and confirmed into an arrival document. */
@RunWith(RobolectricTestRunner.class)
public class POArriveConfirmActivityTest {
    private PdaService service;
    private EditText asnNo, qty;
    private Spinner spInvCode;
    private Button btnConfirm, btnSubmit;
    private TextView tvMsg;

    @Before
    public void setUp() throws Exception {
        // Must come before the activity is built, because startService points
        // WebServiceUtil.WSDL_URL at the new service and every call the screen makes reads that
        // URL.
        service = Screens.startService("Purchase");
        POArriveConfirmActivity activity = Robolectric.buildActivity(POArriveConfirmActivity.class).setup().get();
        asnNo = activity.findViewById(R.id.et_asnno);
        qty = activity.findViewById(R.id.et_qty);
        spInvCode = activity.findViewById(R.id.sp_invcode);
        btnConfirm = activity.findViewById(R.id.btn_confirm);
        btnSubmit = activity.findViewById(R.id.btn_submit);
        tvMsg = activity.findViewById(R.id.tv_msg);
    }

    @After
    public void tearDown() {
        // Each test starts its own service with a freshly loaded store, so stopping it here keeps
        // one test's changes out of the next.
        service.stop();
    }

    private void scan(String note) {
        asnNo.setText(note);
        // the scanner ends the number with Enter
        asnNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        asnNo.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Records one line on the screen: the spinner row chooses the line and confirm takes the typed
     * quantity; submit later sends what was recorded.
     */
    private void receive(int spinnerRow, String quantity) {
        spInvCode.setSelection(spinnerRow);
        qty.setText(quantity);
        btnConfirm.performClick();
    }

    @Test
    public void eachLineIsReceivedAndTheNoteConfirmed() {
        scan("ASN1");
        Screens.waitForMessage(tvMsg, Color.BLUE, "单据扫描成功!");
        // Three spinner entries for ASN1, of which the asserts below show that row 1 books
        // Lines[0] and row 2 books Lines[1].
        assertEquals(3, spInvCode.getCount());

        // Confirm with the quantity field still empty is refused in red.
        spInvCode.setSelection(1);
        btnConfirm.performClick();
        Screens.waitForMessage(tvMsg, Color.RED, "请输入数量");
        receive(1, "18");
        receive(2, "100");
        btnSubmit.performClick();
        // DH0001 is the arrival document the service creates; the arrivals table is checked for it
        // below.
        Screens.waitForMessage(tvMsg, Color.BLUE, "到货成功,到货单号:DH0001！");

        Store store = service.getStore();
        JsonObject asn = store.find("asns", "ASNNo", "ASN1");
        assertEquals("confirmed", Store.str(asn, "State"));
        assertEquals(18.0, Store.qty(asn.getAsJsonArray("Lines").get(0).getAsJsonObject(), "ReceiveQty"), 0);
        assertEquals(100.0, Store.qty(asn.getAsJsonArray("Lines").get(1).getAsJsonObject(), "ReceiveQty"), 0);
        // Confirming moves lot L5 from arrived, as the next test shows it before confirming, to
        // received, with the 18 entered as its LotQty.
        assertEquals("received", Store.str(store.lot("L5"), "State"));
        assertEquals(18.0, Store.qty(store.lot("L5"), "LotQty"), 0);
        assertEquals("WH1", Store.str(store.lot("L6"), "WHCode"));
        assertEquals("ASN1", Store.str(store.find("arrivals", "DocNo", "DH0001"), "ASNNo"));

        // Scanning the confirmed note again is refused, and the message names its arrival
        // document.
        scan("ASN1");
        Screens.waitForMessage(tvMsg, Color.RED, "到货单已确认,到货单号:DH0001");
    }

    @Test
    public void anUnknownNoteOrAQuantityAbovePlanIsRefused() {
        scan("ASN9");
        Screens.waitForMessage(tvMsg, Color.RED, "到货单不存在:ASN9");

        scan("ASN1");
        Screens.waitForMessage(tvMsg, Color.BLUE, "单据扫描成功!");
        receive(1, "25");
        btnSubmit.performClick();
        Screens.waitForMessage(tvMsg, Color.RED, "行1实收数量须在0与应收数量之间:25");
        assertEquals("open", Store.str(service.getStore().find("asns", "ASNNo", "ASN1"), "State"));
        assertEquals("arrived", Store.str(service.getStore().lot("L5"), "State"));
    }

    @Test
    public void aRefusedSubmitKeepsTheEnteredQuantities() {
        scan("ASN1");
        Screens.waitForMessage(tvMsg, Color.BLUE, "单据扫描成功!");
        receive(1, "25");
        receive(2, "100");
        btnSubmit.performClick();
        Screens.waitForMessage(tvMsg, Color.RED, "行1实收数量须在0与应收数量之间:25");

        receive(1, "18");
        btnSubmit.performClick();
        Screens.waitForMessage(tvMsg, Color.BLUE, "到货成功,到货单号:DH0001！");
        JsonArray lines = service.getStore().find("asns", "ASNNo", "ASN1").getAsJsonArray("Lines");
        assertEquals(18.0, Store.qty(lines.get(0).getAsJsonObject(), "ReceiveQty"), 0);
        assertEquals(100.0, Store.qty(lines.get(1).getAsJsonObject(), "ReceiveQty"), 0);
    }

    @Test
    public void aNoteWhoseLinesCannotBeReadLoadsNothing() throws Exception {
        // the note passes its check, but the service answers its lines with nothing
        Screens.failWith(service, Map.of("CheckASNNo", "{\"Code\":\"0\"}"), tvMsg, () -> scan("ASN1"));
        scan("ASN1");
        Screens.waitForMessage(tvMsg, Color.BLUE, "单据扫描成功!");
        assertEquals(3, spInvCode.getCount());
    }
}
