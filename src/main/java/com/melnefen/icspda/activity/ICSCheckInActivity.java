/*
 * Runs a stock-count scan screen: a count number and item barcodes are looked up through
 * WebServiceUtil on background threads, matching rows collect in dataList and show in a
 * SmartTable, and the counted quantities are then submitted. Each text watcher starts a thread
 * that calls one of the synchronized lookup methods. These methods write the shared fields result
 * and ErrorMsg and post a message code, and the handler turns that code into focus, message or
 * table updates on the main thread. Every barcode lookup and the final CheckIn send whatever the
 * count-number field holds at that moment.
 */
package com.melnefen.icspda.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnefen.icspda.R;
import com.melnefen.icspda.entity.ApplicationModel;
import com.melnefen.icspda.entity.OpTransferData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICSCheckInActivity extends AppCompatActivity {

    /**
     * Index of the highlighted row. It starts at 999 and is set when GetLotData finds a barcode
     * already listed or when a row is tapped.
     */
    private int selectRowIndex = 999;
    private String selectRowBarCode = "";
    private TextView tvMsg;
    private SmartTable smartTable;
    private EditText checkNo, barCode, checkQty;
    private Button btnConfirm, btnDel, btnOk;
    private CheckBox chkEdit;
    private List<OpTransferData> dataList;
    private List<OpTransferData> checkData;
    /**
     * Raw reply of the last web-service call. It is written by the worker thread and parsed by
     * GetLotData or by the method that made the call.
     */
    private String result;
    /**
     * Text handed from worker threads to the handler. It also carries success text for message 6
     * and a book quantity for message 11.
     */
    private String ErrorMsg = "";
    private ApplicationModel applicationModel;
    private TableData<OpTransferData> tableData;
    private List<Column> columns = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_icscheckin);
        bindView();
    }

    private void bindView() {
        this.setTitle("盘点扫描");

        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        checkNo = findViewById(R.id.et_checkNo);
        barCode = findViewById(R.id.et_barCode);
        checkQty = findViewById(R.id.et_checkQty);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        chkEdit = findViewById(R.id.chkEdit);
        HelpUtil.disableShowSoftInput(checkNo);
        HelpUtil.disableShowSoftInput(barCode);
        dataList = new ArrayList<>();

        checkNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change that leaves text starts a new lookup thread, while clearing the field
                // to "" (as clear() does) starts none.
                if (editable.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckCheckNo();
                        }
                    }).start();
                }
            }
        });

        barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The same guard keeps clear() from triggering a barcode lookup when it empties
                // this field.
                if (editable.toString().length() > 0) {
                    // the prefix decides whether the code is a carton, a pallet or a lot
                    if (editable.toString().startsWith("BFC") || editable.toString().startsWith("C")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CheckCartonNoForCheck();
                            }
                        }).start();
                    } else if (editable.toString().startsWith("BFP")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CheckPalletNoForCheck();
                            }
                        }).start();
                    } else {

                        // A code that starts with neither C nor BFP, for example "L100", is looked
                        // up as a lot, while "C0001" goes to the carton branch and "BFP01" to the
                        // pallet branch.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                CheckLotNoForCheck();
                            }
                        }).start();
                    }
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Runs on the UI thread with no network call. Every row whose barcode matches the
                // field, ignoring case, gets the typed quantity, and the table is then rebuilt
                // over the current columns so the new CheckQty shows.
                for (OpTransferData opTransferData : dataList) {
                    if (barCode.getText().toString().toUpperCase().equals(opTransferData.getBarCode().toUpperCase())) {
                        opTransferData.setCheckQty(checkQty.getText().toString());
                    }
                }

                tableData = new TableData<OpTransferData>("盘点扫描", dataList, columns);
                smartTable.setTableData(tableData);
            }
        });

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ErrorMsg = "";
                    // An empty ErrorMsg with message 6 makes the handler clear the whole scan and
                    // show an empty message, not remove a single row.
                    handler.sendEmptyMessage(6);
                } catch (Exception ex) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, ex.getMessage());
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }

                // Submission goes to a worker thread because WebServiceUtil blocks until the reply
                // arrives.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        CheckIn();
                    }
                }).start();


            }
        });
    }

    /**
     * Sends the count number untrimmed with work point "01". A code of "0" posts message 0 and any
     * other code posts 1. A null or empty reply posts nothing, and a failed call or parse posts
     * 99.
     */
    public synchronized void CheckCheckNo() {
        Map<String, String> properties = new HashMap<>();
        properties.put("CheckNo", checkNo.getText().toString());
        properties.put("WorkPointCode", "01");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckCheckNo", properties);

            if (result != null && result.length() != 0) {
                applicationModel = new Gson().fromJson(result, ApplicationModel.class);
                if (applicationModel.getCode().equals("0")) {
                    handler.sendEmptyMessage(0);
                } else {
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(1);
                }
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * A reply of exactly "[{}]" posts message 2; any other reply (the carton's lots) goes to
     * GetLotData. A null reply throws inside the try and posts 99.
     */
    private synchronized void CheckCartonNoForCheck() {
        Map<String, String> properties = new HashMap<>();
        // Fields are trimmed here, unlike in CheckCheckNo.
        properties.put("CheckNo", checkNo.getText().toString().trim());
        properties.put("BarCode", barCode.getText().toString().trim());
        properties.put("WorkPointCode", "01");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckCartonnoForCheck", properties);

            if (result.equals("[{}]")) {
                handler.sendEmptyMessage(2);
            } else {
                GetLotData();
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Follows the carton lookup but calls CheckPalletnoForCheck: a reply of "[{}]" posts 2, any
     * other reply goes to GetLotData, and failures post 99.
     */
    private synchronized void CheckPalletNoForCheck() {
        Map<String, String> properties = new HashMap<>();
        properties.put("CheckNo", checkNo.getText().toString().trim());
        properties.put("BarCode", barCode.getText().toString().trim());
        properties.put("WorkPointCode", "01");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckPalletnoForCheck", properties);

            if (result.equals("[{}]")) {
                handler.sendEmptyMessage(2);
            } else {
                GetLotData();
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Like the carton and pallet lookups, any reply other than "[{}]" is parsed into rows.
     */
    private synchronized void CheckLotNoForCheck() {
        Map<String, String> properties = new HashMap<>();
        properties.put("CheckNo", checkNo.getText().toString().trim());
        properties.put("BarCode", barCode.getText().toString().trim());
        properties.put("WorkPointCode", "01");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForCheck", properties);

            if (result.equals("[{}]")) {
                handler.sendEmptyMessage(2);
            } else {
                GetLotData();
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Runs on the worker thread. Parses result as a list of OpTransferData. Each item either
     * highlights the matching row or is appended to dataList, and its CheckQty is then set from
     * the quantity field, or for a new row from its book quantity, which message 11 puts there.
     */
    private void GetLotData() {
        // GetLotData has no try of its own, so a reply that is not a JSON array throws into the
        // caller's catch, which posts 99.
        checkData = new Gson().fromJson(result, new TypeToken<ArrayList<OpTransferData>>(){}.getType());
        for (OpTransferData opTransferData : checkData) {
            boolean isExist = false;
            // The loop does not break, so if several rows share the barcode, the last match is the
            // one highlighted and recorded.
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getBarCode().equals(opTransferData.getBarCode())) {
                    isExist = true;
                    selectRowIndex = i;
                    HelpUtil.ChangeRowBackgroundColor(smartTable, selectRowIndex);
                }
            }
            if (!isExist) {
                dataList.add(opTransferData);
                // ErrorMsg is reused to carry the book quantity to message 11, which writes it
                // into the quantity field.
                ErrorMsg = opTransferData.getLotQty();
                handler.sendEmptyMessage(11);
            }

            // The new row's value comes from getLotQty directly because message 11 fills the field
            // later on the main thread. For example, an existing row gets the typed "7", and a new
            // row with LotQty "12" gets "12".
            for (OpTransferData item : dataList) {
                if (opTransferData.getBarCode().equals(item.getBarCode())) {
                    item.setCheckQty(isExist ? checkQty.getText().toString() : opTransferData.getLotQty());
                }
            }
        }


                // Posted once after all items, even when the reply holds none, so the grid is
                // rebuilt on the main thread.
                handler.sendEmptyMessage(4);


    }

    /**
     * Builds the column list and a new TableData over dataList. The second Column argument names
     * the OpTransferData field that the column shows. The confirm button and clear() reuse columns,
     * which is an empty list until the first lot is listed.
     */
    public void gridBarCode() {
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());

        // A fresh list on each call keeps columns from piling up when message 4 arrives
        // repeatedly.
        columns = new ArrayList<>();

        Column<String> whcode = new Column<String>("仓库", "WHCode");
        columns.add(whcode);
        Column<String> bincode = new Column<String>("库位", "BinCode");
        columns.add(bincode);
        Column<String> barcode = new Column<String>("物料条码", "BarCode");
        columns.add(barcode);
        Column<String> invCode = new Column<String>("物料编码", "InvCode");
        columns.add(invCode);
        Column<String> invName = new Column<String>("物料名称", "InvName");
        columns.add(invName);
        Column<String> invStd = new Column<String>("规格型号", "InvStd");
        columns.add(invStd);
        Column<String> lotQty = new Column<String>("账面数量", "LotQty");
        columns.add(lotQty);
        Column<String> pickQty = new Column<String>("实盘数量", "CheckQty");
        columns.add(pickQty);
        Column<String> orderNo = new Column<String>("项目号", "OrderNo");
        columns.add(orderNo);
        Column<String> invUom = new Column<String>("单位", "InvUom");
        columns.add(invUom);


        // The table wraps dataList itself, so rows added by later scans show on the next rebuild.
        tableData = new TableData<OpTransferData>("实盘扫描", dataList, columns);
        // The listener is attached again on each rebuild because each call creates a new
        // TableData. A tap records the row index and barcode and highlights the row.
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<OpTransferData>() {
            @Override
            public void onClick(Column column, OpTransferData tData, int col, int row) {
                HelpUtil.ChangeRowBackgroundColor(smartTable, row);
                smartTable.invalidate();
                selectRowIndex = row;
                selectRowBarCode = tData.getBarCode();
                HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + row + "行,物料条码为:" + tData.getBarCode());
            }
        });
        smartTable.setTableData(tableData);

    }

    /**
     * Joins barcodes and quantities into two comma-separated lists in the same order, so the nth
     * quantity belongs to the nth barcode. For example, rows A1 with "5" and B2 with "3" give
     * "A1,B2" and "5.0,3.0". A row whose CheckQty is not numeric makes parseDouble throw, which
     * posts message 99 and sends nothing.
     */
    private synchronized void CheckIn() {
        try {
            String barCodeList = "";
            String barCodeQtyList = "";
            for (OpTransferData opTransferData : dataList) {
                // An empty barCodeList marks the first element, so neither list gets a leading
                // comma.
                if (barCodeList.equals("")) {
                    barCodeList += opTransferData.getBarCode();
                    barCodeQtyList += Double.parseDouble(opTransferData.getCheckQty());
                } else {
                    barCodeList += "," + opTransferData.getBarCode();
                    barCodeQtyList += "," + Double.parseDouble(opTransferData.getCheckQty());
                }
            }
            Map<String, String> properties = new HashMap<>();
            properties.put("CheckNo", checkNo.getText().toString().trim());
            properties.put("BarCodeList", barCodeList);
            properties.put("BarCodeQtyList", barCodeQtyList);
            // The user, name and work point values are the same on every submission. EditType
            // carries a value only when chkEdit is checked.
            properties.put("userCode", "demo");
            properties.put("userName", "开发者");
            properties.put("workPoint", "01");
            properties.put("Type", "盘点");
            properties.put("EditType", chkEdit.isChecked() ? "修正" : "");

            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckIn", properties);

            // Code "0" posts 6, which clears the form and shows the success text. Any other code
            // posts 3, which shows the server's message and keeps the rows so the user can submit
            // again. A null or empty reply posts nothing.
            if (result != null && result.length() != 0) {
                applicationModel = new Gson().fromJson(result, ApplicationModel.class);
                if (applicationModel.getCode().equals("0")) {
                    ErrorMsg = "盘点成功!";
                    handler.sendEmptyMessage(6);
                } else {
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                }
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that builds the
     * activity. Codes 0 to 4, 6, 11 and 99 are handled, and other codes do nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "盘点单号扫描成功!");
                    break;

                case 1:
                    checkNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "盘点单号不存在!" );
                    break;

                case 2:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "条码不存在");
                    break;

                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;

                case 4:
                    gridBarCode();
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "条码扫描成功!");
                    break;

                // Shared by the delete button (empty text) and a successful check-in (success
                // text).
                case 6:
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;

                case 11:
                    checkQty.setText(ErrorMsg);
                    break;

                case 99:
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
            }
        }
    };

    /**
     * Empties the inputs, dataList included, and puts focus back on the count number. The table is
     * rebuilt with a single row whose fields are all "".
     */
    private void clear() {
        // Emptying these fields fires the text watchers, but their non-empty guard stops any
        // lookup from starting.
        checkNo.setText("");
        barCode.setText("");
        checkQty.setText("");
        checkNo.requestFocus();
        dataList.clear();

        OpTransferData opTransferData = new OpTransferData();
        opTransferData.setWHCode("");
        opTransferData.setBinCode("");
        opTransferData.setBarCode("");
        opTransferData.setInvCode("");
        opTransferData.setInvName("");
        opTransferData.setInvStd("");
        opTransferData.setLotQty("");
        opTransferData.setCheckQty("");
        opTransferData.setOrderNo("");
        opTransferData.setInvUom("");

        // The placeholder row is kept out of dataList, so the next scan rebuilds the table with
        // only real rows.
        tableData = new TableData<OpTransferData>("盘点扫描", Collections.singletonList(opTransferData), columns);
        smartTable.setTableData(tableData);

    }
}
