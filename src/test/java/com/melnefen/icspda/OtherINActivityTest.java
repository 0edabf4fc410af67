/*
 * Runs the other-receipt screen under Robolectric against a local PdaService with the "OtherIN"
 * data set. A bin is scanned and each following lot is listed under the bin scanned last, so one
 * submit can take lots into several bins. shownRows reads the table back, and stockOf reads a
 * lot's state, bin and warehouse from the store. The tests cover a receipt, refusals, a lot
 * received elsewhere before the submit, and a lot whose details come back unreadable.
 */
package com.melnefen.icspda;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bin.david.form.core.SmartTable;
import com.google.gson.JsonObject;
import com.melnefen.icspda.activity.OtherINActivity;
import com.melnefen.icspda.entity.OtherInData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import webservice.PdaService;
import webservice.Store;

/** 其他入库: lots scanned into bins are taken into stock there; refusals show in red and change nothing. */
@RunWith(RobolectricTestRunner.class)
public class OtherINActivityTest {
    private PdaService service;
    private OtherINActivity activity;
    private EditText stack, barCode;
    private TextView tvMsg;
    private SmartTable<?> table;

    @Before
    public void setUp() throws Exception {
        service = Screens.startService("OtherIN");
        activity = Robolectric.buildActivity(OtherINActivity.class).setup().get();
        stack = activity.findViewById(R.id.et_stack);
        barCode = activity.findViewById(R.id.et_barcode);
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

    /** The rows shown, each as "bin/warehouse/lot/quantity". */
    private List<String> shownRows() {
        List<String> rows = new ArrayList<>();
        // An empty table yields an empty list; every row is cast to OtherInData.
        if (table.getTableData() != null) {
            for (Object row : table.getTableData().getT()) {
                OtherInData data = (OtherInData) row;
                rows.add(data.getStackCode() + "/" + data.getStorageCode() + "/" + data.getLotNo() + "/" + data.getLotQty());
            }
        }
        return rows;
    }

    /**
     * Gives "state bin warehouse". A lot never received reads "new" with an empty bin and
     * warehouse, so it shows as "new" followed by two spaces.
     */
    private String stockOf(String lotNo) {
        JsonObject lot = service.getStore().lot(lotNo);
        return Store.str(lot, "State") + " " + Store.str(lot, "BinCode") + " " + Store.str(lot, "WHCode");
    }

    @Test
    public void scannedLotsGoIntoStockInTheirBins() {
        // N1 goes under A1 in WH1, and N2 and N3 go under B1 in WH2, each taking the bin scanned
        // last.
        scan(stack, "A1", Color.BLUE, "库位条码扫描成功!");
        scan(barCode, "N1", Color.BLUE, "物料条码扫描成功!");
        scan(stack, "B1", Color.BLUE, "库位条码扫描成功!");
        scan(barCode, "N2", Color.BLUE, "物料条码扫描成功!");
        scan(barCode, "N3", Color.BLUE, "物料条码扫描成功!");
        assertEquals(List.of("A1/WH1/N1/5.0", "B1/WH2/N2/8.0", "B1/WH2/N3/9.0"), shownRows());

        Screens.tapRow(table, 1);
        assertEquals("当前选中第1行,物料条码为:N2", tvMsg.getText().toString());
        press(R.id.btn_del, Color.BLUE, "物料条码:N2,移除成功!");
        ((RadioButton) activity.findViewById(R.id.rbOut)).setChecked(true);
        // In remove mode, scanning N3 takes its row off while showing the same blue message as
        // adding. Switching back to add mode lets N2 be scanned in again.
        scan(barCode, "N3", Color.BLUE, "物料条码扫描成功!");
        ((RadioButton) activity.findViewById(R.id.rbIn)).setChecked(true);
        scan(barCode, "N2", Color.BLUE, "物料条码扫描成功!");
        assertEquals(List.of("A1/WH1/N1/5.0", "B1/WH2/N2/8.0"), shownRows());

        // A receipt clears both fields and leaves one all-empty table row. N1 and N2 go into stock
        // in their bins, and N3, removed, stays new. One otherIns record holds 2 lines.
        press(R.id.btn_ok, Color.BLUE, "入库成功!");
        assertEquals("", stack.getText().toString());
        assertEquals("", barCode.getText().toString());
        assertEquals(List.of("///"), shownRows());
        assertEquals("stock A1 WH1", stockOf("N1"));
        assertEquals("stock B1 WH2", stockOf("N2"));
        assertEquals("new  ", stockOf("N3"));
        assertEquals(1, service.getStore().table("otherIns").size());
        assertEquals(2, service.getStore().table("otherIns").get(0).getAsJsonArray("Lines").size());
    }

    @Test
    public void refusalsShowInRedAndReceiveNothing() {
        press(R.id.btn_ok, Color.RED, "请先扫描条码!");
        press(R.id.btn_del, Color.RED, "尚未扫入任何条码!");
        // a lot scanned before any bin is listed without one, and the submit is refused
        scan(barCode, "N1", Color.BLUE, "物料条码扫描成功!");
        // With no bin scanned, the row has an empty bin and a warehouse printed as "null".
        assertEquals(List.of("/null/N1/5.0"), shownRows());
        press(R.id.btn_ok, Color.RED, "条码与库位的个数不符!");
        // The binless N1 row is tapped and deleted before any bin is scanned.
        Screens.tapRow(table, 0);
        press(R.id.btn_del, Color.BLUE, "物料条码:N1,移除成功!");
        scan(stack, "X9", Color.RED, "库位不存在!");
        scan(stack, "A1", Color.BLUE, "库位条码扫描成功!");
        // S1 is already in stock, NOPE does not exist, and the second N1 is a duplicate; only the
        // first N1 is listed.
        scan(barCode, "S1", Color.RED, "条码已入库!");
        scan(barCode, "NOPE", Color.RED, "条码不存在!");
        scan(barCode, "N1", Color.BLUE, "物料条码扫描成功!");
        scan(barCode, "N1", Color.RED, "物料条码已扫描，请勿重复扫描!");
        assertEquals(List.of("A1/WH1/N1/5.0"), shownRows());

        // received meanwhile elsewhere: the submit is refused and the list kept
        service.getStore().lot("N1").addProperty("State", "stock");
        // The refusal names N1, the list keeps its row, and nothing is written to otherIns.
        press(R.id.btn_ok, Color.RED, "条码已入库:N1");
        assertEquals(List.of("A1/WH1/N1/5.0"), shownRows());
        assertEquals(0, service.getStore().table("otherIns").size());
    }

    @Test
    public void aLotWhoseDetailsCannotBeReadLeavesTheListAlone() {
        scan(stack, "A1", Color.BLUE, "库位条码扫描成功!");
        scan(barCode, "N1", Color.BLUE, "物料条码扫描成功!");
        ((RadioButton) activity.findViewById(R.id.rbOut)).setChecked(true);
        // N4 passes the check, but the service cannot give its details: its quantity is unreadable
        scan(barCode, "N4", Color.RED, "For input string: \"x\"");
        // The red text is the NumberFormatException message. N1's row is unchanged and no row is
        // added for N4.
        assertEquals(List.of("A1/WH1/N1/5.0"), shownRows());
    }
}
