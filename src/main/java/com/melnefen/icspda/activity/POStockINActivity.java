/*
 * Puts scanned material lots away into storage locations. Each edit that leaves text in the
 * location field or the barcode field starts a worker thread: the first calls CheckStackCode, the
 * second calls CheckLotNoForStockIn and then GetLotDataForPO, whose rows reach the main-thread
 * handler as message 3. There gridBarCode adds the rows to dataList stamped with the current
 * location when the inbound button is checked, or drops matching rows when the outbound one is,
 * and rebuilds the table. A tapped row can be removed with btnDel, and btnOk sends every row's lot
 * number and location to storageIN, clearing the screen on success. The worker methods are
 * synchronized on the activity, so scans run one at a time, and they hand results to the handler
 * through result, applicationModel, poData and ErrorMsg.
 */
package com.melnefen.icspda.activity;

import android.annotation.SuppressLint;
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
import com.melnefen.icspda.entity.PoStockInData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/*采购上架*/

public class POStockINActivity extends AppCompatActivity {

    private TextView tvMsg;
    private ApplicationModel applicationModel;
    private EditText stackNo, barCode;
    private SmartTable smartTable;
    private PoStockInData[] poData;
    /**
     * result holds the raw reply of the latest call and is emptied by GetLotDataForPO on failure;
     * PoType holds the type of the last fetched row and is sent with every submit.
     */
    private String result, PoType;
    private String ErrorMsg = "";
    /**
     * Rows to submit, created in bindView before any listener can fire; the table shows this list.
     */
    private List<PoStockInData> dataList;
    /**
     * Null until the first gridBarCode, which btnDel treats as nothing scanned.
     */
    private TableData<PoStockInData> tableData;
    /**
     * Built by gridBarCode; clear reuses it for the blank row.
     */
    private List<Column> columns;
    private RadioButton rbIn, rbOut;

    private Button btnDel, btnOk;
    /**
     * 999 marks that no row is selected; a row tap sets the index and lot number, and a removal
     * resets both.
     */
    private int selectRowIndex = 999;
    private String selectRowLotNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postockin);
        bindView();
    }

    private void bindView() {
        setTitle("采购上架");

        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        stackNo = findViewById(R.id.et_stackno);
        barCode = findViewById(R.id.et_barcode);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        rbIn = findViewById(R.id.rbIn);
        rbOut = findViewById(R.id.rbOut);


        HelpUtil.disableShowSoftInput(stackNo);   //禁用系统键盘，只能使用外部扫描仪
        HelpUtil.disableShowSoftInput(barCode);   //禁用系统键盘，只能使用外部扫描仪

        //构建数据
        dataList=new ArrayList<>();

        //校验仓位
        stackNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field, as clear does, leaves it empty and starts no lookup.
                if (editable.toString().length()>0){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckStackCode();
                        }
                    }).start();
                }
            }
        });

        barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length()>0){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForStockIn();
                        }
                    }).start();
                }
            }
        });


        //移除
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    // Removal needs a built table and a tapped row; after a removal both selection
                    // fields are reset, so pressing again without a new tap is refused.
                    if (tableData == null || selectRowIndex == 999 || selectRowLotNo.equals("")) {
                        HelpUtil.SetMsg(tvMsg, Color.RED, "尚未扫入任何条码!");
                        return;
                    }else {
                        // The tapped row index is used directly as the dataList index, since the
                        // table was built from this list in the same order; an index out of range
                        // throws and the catch shows its message.
                        dataList.remove(selectRowIndex);

                        //数据填充
                        tableData = new TableData<>("采购上架", dataList, columns);
                        // The table is rebuilt from the shortened list with the columns from
                        // gridBarCode.
                        smartTable.setTableData(tableData);

                        HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料条码:" + selectRowLotNo + ",移除成功!");

                        selectRowLotNo = "";
                        selectRowIndex = 999;
                    }
                } catch (Exception ex) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, ex.getMessage());
                }
            }
        });


        //提交上架
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dataList is never null, so only the empty case needs a check.
                if (dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StorageIN();
                    }
                }).start();
            }
        });

    }

    //验证库位
    private synchronized void CheckStackCode() {
        // Sends the reply code itself as the message code, so the code picks the handler case: "0"
        // shows the location success text and "1" shows the reply's msg. An empty reply sends
        // nothing, and any exception, such as a non-numeric code, sends 99.
        Map<String, String> params = new HashMap<>();
        params.put("StackCode", stackNo.getText().toString());
        params.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckStackCode", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, new TypeToken<ApplicationModel>() {
                }.getType());
                handler.sendEmptyMessage(Integer.parseInt(applicationModel.getCode()));
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //条码预验证
    private synchronized void CheckLotNoForStockIn() {
        // A reply code 0 leads to the duplicate check and the fetch; any other code sends 1, an
        // empty reply sends nothing, and exceptions send 99.
        Map<String, String> params = new HashMap<>();
        params.put("BarCode", barCode.getText().toString());
        params.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotNoForStockIn", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, new TypeToken<ApplicationModel>() {
                }.getType());
                if (Integer.parseInt(applicationModel.getCode()) == 0) {

                    boolean isInData = false;

                    // The duplicate check runs only in inbound mode. It compares the scanned text
                    // with LotNO, ignoring case, and sends message 2 once per matching row.
                    if (rbIn.isChecked()) {
                        //入库
                        if (dataList != null) {
                            // For example, with lot "ab01" already listed, scanning "AB01" matches
                            // and is reported as a repeat.
                            for (PoStockInData pm : dataList) {
                                if (barCode.getText().toString().toUpperCase().equals(pm.getLotNO().toUpperCase())) {
                                    isInData = true;
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        }
                    }
                    // In outbound mode, or when nothing matched, lot data is fetched and message 3
                    // follows, carrying the rows fetched. If GetLotDataForPO fails or cannot read
                    // the reply, it leaves result empty and no message 3 comes.
                    if (!isInData) {
                        GetLotDataForPO();
                        if(result == null || result.length() == 0){ return; }
                        // obtainMessage puts the array reference read now into the message, so the
                        // handler works on this fetch's rows.
                        handler.obtainMessage(3, poData).sendToTarget();
                    }
                } else handler.sendEmptyMessage(1);
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //获取条码数据
    private synchronized void GetLotDataForPO() {
        // Asks GetLotDataForPO for the rows of the scanned barcode and parses the JSON array into
        // poData. This call names the work point "workPoint", not "WorkPointCode".
        Map<String, String> params = new HashMap<>();
        params.put("BarCode", barCode.getText().toString());
        params.put("workPoint", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetLotDataForPO", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                poData = gson.fromJson(result, new TypeToken<PoStockInData[]>() {
                }.getType());
            }
        } catch (Exception ex) {
            // An empty result here is how CheckLotNoForStockIn learns the fetch failed, so it
            // sends no message 3 after this 99.
            result = "";
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //提交上架
    private synchronized void StorageIN() {
        // Joins lot numbers and locations into two comma lists in dataList order, so the k-th
        // entries belong together: lots "A1" and "A2" both on "S1" give barStr "A1,A2" and stack
        // "S1,S1".
        String LotNOs = "", stacks = "";
        for (PoStockInData pm : dataList) {
            if (LotNOs.equals("")) {
                LotNOs += pm.getLotNO();
                stacks += pm.getStack();
            } else {
                LotNOs += "," + pm.getLotNO();
                stacks += "," + pm.getStack();
            }
        }

        Map<String, String> params = new HashMap<>();
        params.put("barStr", LotNOs);
        params.put("stack", stacks);
        params.put("userCode", "demo");
        params.put("userName", "开发者");
        params.put("userID", "DF691F57-8ACE-46FE-84DF-121FCEECCB4D");
        params.put("workPoint", "01");
        params.put("Type", "收");
        params.put("ScanType", "LOTNO");
        // One type is sent for the whole batch, taken from the most recently fetched row.
        params.put("PoType", PoType);

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("storageIN", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, new TypeToken<ApplicationModel>() {
                }.getType());
                if (Integer.parseInt(applicationModel.getCode()) == 0) {
                    // Message 4 clears the screen and reports success; a non-zero code shows the
                    // reply's msg through message 1.
                    handler.sendEmptyMessage(4);
                } else handler.sendEmptyMessage(1);
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //绑定列表
    private void gridBarCode(PoStockInData[] poData) {
        // For each fetched row, any listed row with the same lot number, compared after
        // upper-casing, marks it as present; in outbound mode each such match is removed through
        // the iterator, which avoids a ConcurrentModificationException. In inbound mode a row with
        // no match and a non-empty lot number is added, stamped with the current location text.
        // For example, with "ab01" listed, outbound "AB01" removes it, inbound "AB01" adds
        // nothing, and inbound "AB02" is appended.
        for (PoStockInData pm : poData) {
            boolean isInData = false;
            // Each row overwrites PoType, so the last row of the fetch decides the type sent
            // later.
            PoType = pm.getPOType();
            Iterator<PoStockInData> iterator = dataList.iterator();
            while (iterator.hasNext()) {
                PoStockInData pmData = iterator.next();
                if (pmData.getLotNO().toUpperCase().equals(pm.getLotNO().toUpperCase())) {
                    isInData = true;
                    if (rbOut.isChecked()) {
                        //出库
                        iterator.remove();
                    }
                }
            }
            if (rbIn.isChecked()) {
                ///入库
                if (!isInData) {
                    if ((!TextUtils.isEmpty(pm.getLotNO()))) {
                        pm.setStack(stackNo.getText().toString());
                        dataList.add(pm);
                    }
                }
            }
        }

        //构建数据
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());
        // The columns are rebuilt on every call; each second argument names the PoStockInData
        // field the table reads for that column.
        columns = new ArrayList<>();
        Column<String> WHCode = new Column<>("仓库", "WHCode");
        columns.add(WHCode);
        Column<String> Stack = new Column<>("库位", "Stack");
        columns.add(Stack);
        Column<String> LotNO = new Column<>("物料条码", "LotNO");
        columns.add(LotNO);
        Column<String> ItemCODE = new Column<>("物料编码", "ItemCODE");
        columns.add(ItemCODE);
        Column<String> INVName = new Column<>("物料名称", "INVNAME");
        columns.add(INVName);
        Column<String> INVSTD = new Column<>("规格型号", "INVSTD");
        columns.add(INVSTD);
        Column<String> LOTQTY = new Column<>("数量", "LOTQTY");
        columns.add(LOTQTY);
        Column<String> INVUOM = new Column<>("单位", "INVUOM");
        columns.add(INVUOM);
        Column<String> POType = new Column<>("类型", "POType");
        columns.add(POType);

        tableData = new TableData<>("采购上架", dataList, columns);
        // j serves as the row index: it picks the row to highlight and is kept for btnDel to
        // remove from dataList.
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<PoStockInData>() {
            @Override
            public void onClick(Column column, PoStockInData pm, int i, int j) {
                HelpUtil.ChangeRowBackgroundColor(smartTable, j);
                smartTable.invalidate();
                selectRowIndex = j;
                selectRowLotNo = pm.getLotNO();
                HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + j + "行,物料条码为:" + pm.getLotNO());
            }
        });

        smartTable.setTableData(tableData);
    }

    //全部清除
    private void clear() {
        // Emptying both fields starts no lookups, since the watchers skip empty text.
        stackNo.setText("");
        barCode.setText("");
        stackNo.requestFocus();
        //清空表格
        dataList.clear();
        // The blank row fills every column so the table still draws.
        PoStockInData pm = new PoStockInData();
        pm.setWHCode("");
        pm.setStack("");
        pm.setLotNO("");
        pm.setItemCODE("");
        pm.setINVNAME("");
        pm.setINVSTD("");
        pm.setLOTQTY("");
        pm.setINVUOM("");
        pm.setPOType("");
        // The blank row is shown but kept out of dataList, so a submit without a new scan finds
        // no rows. This reuses the columns built by the last gridBarCode.
        tableData = new TableData<>("采购上架信息", Collections.singletonList(pm), columns);
        smartTable.setTableData(tableData);

    }

    // handler处理Request的返回消息
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // The handler is created as the activity is built, so this runs on the main thread and may
        // touch views; it reads applicationModel and ErrorMsg, which the worker threads set before
        // sending.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "库位条码扫描成功!");
                    break;
                // Case 1 serves error codes from all three services and always moves focus back to
                // the location field.
                case 1:
                    //WebService返回错误
                    stackNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, applicationModel.getMsg());
                    break;
                case 2:
                    //重复扫描
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "物料条码已扫描，请勿重复扫描!");
                    break;
                // msg.obj is the array from CheckLotNoForStockIn; focus then returns to the
                // barcode field for the next scan and the message line is blanked.
                case 3:
                    //数据获取正常
                    gridBarCode((PoStockInData[]) msg.obj);
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.WHITE, "");
                    break;
                case 4:
                    //提交上架正常
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "入库成功!");
                    break;
                case 99:
                    //异常错误
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
            }
        }
    };
}
