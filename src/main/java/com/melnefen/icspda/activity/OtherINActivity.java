/*
 * Runs a handheld screen that scans a storage bin code and then material barcodes, and builds a
 * table of lots to submit as one "other inbound" transaction. Each scan fires a watcher that
 * starts a worker thread for a web service call. A checked bin's storage code is kept for later
 * rows. A checked barcode's lot details are added to the table, or removed from it when the out
 * radio button is checked. The OK button sends every listed lot and bin as comma-joined lists.
 * Workers share the result, ErrorMsg and applicationModel fields and report back only through
 * numbered handler messages, which update the views on the main thread.
 */
package com.melnefen.icspda.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnefen.icspda.R;
import com.melnefen.icspda.entity.ApplicationModel;
import com.melnefen.icspda.entity.LotDetail;
import com.melnefen.icspda.entity.OtherInData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.HelpUtil;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OtherINActivity extends AppCompatActivity {

    private TextView tvMsg;
    private SmartTable smartTable;
    private List<Column> columns;
    private List<LotDetail> lotDetails;
    private TableData<OtherInData> tableData;
    private List<OtherInData> otherInDataList;
    private Button btnDel;
    private Button btnOk;
    private EditText stackCode, barCode;
    private RadioButton rbIn, rbOut;

    /**
     * Raw reply of the latest web call, shared by all four service methods; gridBarCode reads it
     * right after GetLotDataForOtherIN to decide whether to go on.
     */
    private String result;
    /**
     * Written on a worker thread before messages 1, 2, 3 and 99 are sent, then shown by the
     * handler; for message 2 it carries the success text.
     */
    private String ErrorMsg = "";
    /**
     * Data field of the last successful bin check; every row added afterwards copies it, so it
     * stays until another bin passes.
     */
    private String StorageCode;

    private ApplicationModel applicationModel;

    /**
     * 999 is the "no row selected" marker that the delete button checks for.
     */
    private int selectRowIndex = 999;
    /**
     * Lot number of the clicked row; delete drops every list entry with this lot number, not only
     * the clicked row.
     */
    private String selectRowLotNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otherin);
        bindView();
    }

    private void bindView() {
        setTitle("其他入库");

        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        stackCode = findViewById(R.id.et_stack);
        barCode = findViewById(R.id.et_barcode);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        rbIn = findViewById(R.id.rbIn);
        rbOut = findViewById(R.id.rbOut);

        //禁用软键盘，防止弹出
        HelpUtil.disableShowSoftInput(stackCode);
        HelpUtil.disableShowSoftInput(barCode);

        otherInDataList = new ArrayList<>();

        //库位条码输入后校验库位
        stackCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Empty text is skipped, so clear() setting the field to "" starts no web call.
                if(editable.toString().length() > 0){
                    // The web call runs off the main thread; its outcome comes back only through
                    // the handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckStackCode();
                        }
                    }).start();
                }
            }
        });


        //物料条码输入后校验物料条码
        barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                if(editable.toString().length() > 0){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForOtherIN();
                        }
                    }).start();
                }
            }
        });

        btnDel.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                try {
                    // Needs a table built by a successful scan and a row chosen by a row click;
                    // otherwise only the warning is shown.
                    if (tableData != null  && selectRowIndex != 999 && !TextUtils.isEmpty(selectRowLotNo)) {

                        // Removing through the iterator avoids a ConcurrentModificationException
                        // while walking the list.
                        Iterator<OtherInData> iterator = otherInDataList.iterator();
                        while (iterator.hasNext()) {
                            if (iterator.next().getLotNo().equals(selectRowLotNo)) {
                                iterator.remove();
                            }
                        }

                        // The table is rebuilt from the shortened list with the columns set up in
                        // gridBarCode.
                        tableData = new TableData<>("其他入库", otherInDataList, columns);
                        smartTable.setTableData(tableData);
                        HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料条码:" + selectRowLotNo + ",移除成功!");
                        // Clearing the selection makes a second press show the warning instead of
                        // removing again.
                        selectRowLotNo = "";
                        selectRowIndex = 999;
                    } else {
                        HelpUtil.SetMsg(tvMsg, Color.RED, "尚未扫入任何条码!");
                    }
                } catch (Exception ex) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, ex.getMessage());
                }

            }
        });

        btnOk.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(otherInDataList.size() <= 0){
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }

                // Submitting runs on a worker thread; messages 2, 3 or 99 report the outcome.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OtherIn();
                    }
                }).start();

            }
        });
    }

    /**
     * 验证库位条码是否有效
     */
    private synchronized void CheckStackCode(){
        Map<String, String> params = new HashMap<>();
        params.put("StackCode", stackCode.getText().toString());
        params.put("WorkPointCode", "01");

        try{
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckStackCode", params);
            // An empty reply sends no message, so the screen stays as it was.
            if(result != null && result.length() != 0){

                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, ApplicationModel.class);

                // Code "0" means the bin is valid; any other code sends message 1 with the
                // server's message.
                if(!applicationModel.getCode().equals("0")){
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(1);
                    return;
                }

                StorageCode = applicationModel.getData();
                handler.sendEmptyMessage(0);
            }
        } catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * 物料条码校验
     */
    private synchronized void CheckLotNoForOtherIN() {
        Map<String, String> params = new HashMap<>();
        // With an empty order number, "TransferNO" is still sent as a key.
        params.put("TransferNO", "");  //入库单号为空
        params.put("BarCode", barCode.getText().toString());
        params.put("workPoint", "01");

        try{
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotNoForOtherIN", params);
            if(result != null && result.length() != 0){

                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, ApplicationModel.class);

                if(!applicationModel.getCode().equals("0")){
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                    return;
                }

                // Duplicates are rejected only while inbound is checked; in outbound mode a listed
                // lot goes on to gridBarCode, which removes it.
                if(rbIn.isChecked() && otherInDataList.size() > 0) {
                    for (OtherInData m : otherInDataList) {
                        if (m.getLotNo().equals(barCode.getText().toString())) {
                            ErrorMsg = "物料条码已扫描，请勿重复扫描!";
                            handler.sendEmptyMessage(3);
                            return;
                        }
                    }
                }

                // gridBarCode calls the synchronized GetLotDataForOtherIN on this same thread;
                // Java monitors are reentrant, so it does not block on the lock already held here.
                gridBarCode();
            }
        } catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     *获取物料明细
     */
    private synchronized void GetLotDataForOtherIN() {
        Map<String, String> params = new HashMap<>();
        params.put("BarCode", barCode.getText().toString());
        params.put("WorkPoint", "01");

        try{
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetLotDataForOtherIN", params);
            Gson gson = new Gson();
            // A TypeToken is needed because the generic list type is erased at runtime and Gson
            // could not otherwise build LotDetail items.
            Type listType = new TypeToken<ArrayList<LotDetail>>(){}.getType();

            // The reply is read as a JSON array, so one barcode can yield several lots.
            lotDetails = gson.fromJson(result, listType);
        } catch (Exception ex){
            // A failed call or an unreadable reply leaves no reply, so gridBarCode stops.
            result = "";
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    private void gridBarCode() {
        GetLotDataForOtherIN();
        if(result == null || result.length() == 0){ return; }
        try {
            for(LotDetail m : lotDetails){
                boolean isExists = false;
                //判断物料条码是否已扫描，如果已扫描且当前操作为出库，则从表格中移除
                for(int i = otherInDataList.size() - 1; i >= 0; i--){
                    if(otherInDataList.get(i).getLotNo().toUpperCase().equals(m.getLotNo().toUpperCase())){
                        if(rbOut.isChecked()){
                            otherInDataList.remove(i);
                        }
                        isExists = true;
                    }
                }

                // A row is added only in inbound mode, for a lot not already listed and with a
                // non-empty lot number.
                if(rbIn.isChecked() && !isExists && !TextUtils.isEmpty(m.getLotNo())){
                    OtherInData otherInData = new OtherInData();
                    otherInData.setStorageCode(StorageCode);
                    otherInData.setStackCode(stackCode.getText().toString().trim());
                    otherInData.setLotNo(m.getLotNo());
                    otherInData.setInvCode(m.getInvCode());
                    otherInData.setInvName(m.getInvName());
                    otherInData.setInvStd(m.getInvStd());
                    // Concatenating with "" turns the quantity into the string the table shows.
                    otherInData.setLotQty(m.getLotQty() + "");
                    otherInData.setInvUom(m.getInvUom());

                    otherInDataList.add(otherInData);
                }
            }

            // The table setup and the columns are redone on every scan; each column's second
            // argument names the OtherInData field that SmartTable reads for that column.
            HelpUtil.InitSmartTable(smartTable, this);

            columns = new ArrayList<>();
            columns.add(new Column("仓库", "StorageCode"));
            columns.add(new Column("库位", "StackCode"));
            columns.add(new Column("物料条码", "LotNo"));
            columns.add(new Column("物料编码", "InvCode"));
            columns.add(new Column("物料名称", "InvName"));
            columns.add(new Column("规格型号", "InvStd"));
            columns.add(new Column("数量", "LotQty"));
            columns.add(new Column("单位", "InvUom"));

            tableData = new TableData<>("其他入库", otherInDataList, columns);

            // A row click records the row index and lot number that the delete button uses, and
            // highlights that row.
            tableData.setOnRowClickListener(new TableData.OnRowClickListener<OtherInData>() {
                @Override
                public void onClick(Column column, OtherInData o, int i, int i1) {
                    HelpUtil.ChangeRowBackgroundColor(smartTable, i1);
                    smartTable.invalidate();
                    selectRowIndex = i1;
                    selectRowLotNo = o.getLotNo();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + i1 + "行,物料条码为:" + o.getLotNo());
                }
            });

            // Message 4 gives the table its new data on the main thread.
            handler.sendEmptyMessage(4);
        } catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * 前端执行其它入库提交业务
     */
    private synchronized void OtherIn() {
        // Both lists are built in the same order, so the nth barcode pairs with the nth bin: rows
        // L1/S1 and L2/S2 give "L1,L2" and "S1,S2".
        String barCodeList = "", binCodeList = "";
        for(OtherInData m : otherInDataList){
            if(barCodeList.equals("")){
                barCodeList += m.getLotNo();
                binCodeList += m.getStackCode();
            } else {
                barCodeList += "," + m.getLotNo();
                binCodeList += "," + m.getStackCode();
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("BarCodeList", barCodeList);
        params.put("BinCodeList", binCodeList);
        params.put("userCode", "demo");
        params.put("userName", "开发者");
        params.put("workPoint", "01");
        params.put("Type", "收");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("OtherIN", params);

            if(result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, ApplicationModel.class);

                // The code is parsed as an integer, so a non-numeric code throws and is reported
                // through message 99.
                if (Integer.parseInt(applicationModel.getCode()) == 0) {
                    ErrorMsg = "入库成功!";
                    handler.sendEmptyMessage(2);
                } else {
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                }
            }
        }catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Created without a Looper, the handler binds to the thread that builds the activity, so every
     * view change from the workers happens here. Codes: 0 bin ok, 1 bin error, 2 submitted, 3
     * barcode or submit error, 4 table ready, 99 exception.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0://库位条码成功
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "库位条码扫描成功!");
                    break;
                case 1://库位条码失败
                    stackCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 2://入库提交成功
                    // Clearing comes first, so the success text stays on the emptied screen.
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;
                case 3://物料条码错误
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 4:
                    // The table prepared on the worker thread is shown here.
                    smartTable.setTableData(tableData);
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料条码扫描成功!");
                    break;
                case 99://未知错误
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
            }
        }
    };

    /**
     * Resets both inputs and the list after a successful submit; the empty setText calls fire the
     * watchers, but their length check stops any web call.
     */
    private void clear(){
        stackCode.setText("");
        barCode.setText("");
        stackCode.requestFocus();
        otherInDataList.clear();
        // After clearing, the table shows one row whose fields are all empty strings; the row is kept
        // out of the list, so the list size is 0.
        OtherInData otherInData = new OtherInData();
        otherInData.setStorageCode("");
        otherInData.setStackCode("");
        otherInData.setLotNo("");
        otherInData.setInvCode("");
        otherInData.setInvName("");
        otherInData.setInvStd("");
        otherInData.setLotQty("");
        otherInData.setInvUom("");

        // Reuses the columns from the last scan.
        tableData = new TableData<>("其他入库", Collections.singletonList(otherInData), columns);
        smartTable.setTableData(tableData);
    }
}
