/*
 * Runs a handheld bin-transfer screen: the user scans a target bin, then item barcodes, builds up
 * a table of moves and submits them in one web-service call. Scans land in text watchers that
 * start worker threads. Those threads call WebServiceUtil, keep the raw reply in the shared result
 * field and post a numbered message to handler, whose handleMessage updates the views on the main
 * thread. In the in mode a barcode reply becomes ItemLotData rows in dataList, and in the out mode
 * matching rows are taken out again. The table and the delete button work from dataList and the
 * columns built by gridBarCode, the confirm button sends dataList, and a successful transfer
 * empties it through clear.
 */
package com.melnefen.icspda.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnefen.icspda.R;
import com.melnefen.icspda.entity.ApplicationModel;
import com.melnefen.icspda.entity.ItemLotData;
import com.melnefen.icspda.entity.ItemLotDetailData;
import com.melnefen.icspda.entity.LotDetail;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.BaseDialog;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OPTransferActivity extends AppCompatActivity {
    private TextView tvMsg;
    private SmartTable smartTable,smartDetailTable;
    private EditText  toBin, barCode;
    private Button btnDel, btnOk;
    private List<Column> columns;
    private List<ItemLotDetailData> dataDetailList;
    private List<ItemLotData> dataList;
    private TableData<ItemLotData> tableData;
    private RadioButton rbIn,rbOut;
    /**
     * 999 marks that no row is selected; btnDel removes rows only while this differs from 999 and
     * selectRowLotNo is non-empty, and it resets both after a removal.
     */
    private int selectRowIndex = 999;
    private String selectRowLotNo = "";
    /**
     * Written on a worker thread just before a message is sent and read by handler when that
     * message arrives, so codes 2, 3, 5 and 99 show whatever text was stored last.
     */
    private String ErrorMsg = "";
    /*库位编码*/
    private String WhCode;
    /*行存货编码值*/
    private String InvCode;
    /*允许扫描的数量*/
    private Double limitQty;
    /*实际量*/
    private Double LotQty;
    /*返回信息*/
    private String result;
    private List<LotDetail> lotDetails;
    private ApplicationModel applicationModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_optransfer);
        bindView();
    }

    private void bindView() {
        setTitle("移库扫描");
        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        toBin = findViewById(R.id.et_toBin);
        barCode = findViewById(R.id.et_barCode);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        rbIn = findViewById(R.id.rbIn);
        rbOut = findViewById(R.id.rbOut);
        HelpUtil.disableShowSoftInput(toBin);
        HelpUtil.disableShowSoftInput(barCode);
        dataList = new ArrayList<>();
        dataDetailList = new ArrayList<>();
        toBin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length guard stops the lookup when the field becomes empty, which is what
                // happens when clear() resets it.
                if (s.toString().length() <= 0) return;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //验证库位编码
                        CheckStackCode();
                    }
                }).start();
            }
        });
        barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() <= 0) return;
                // A barcode is checked only once a target bin has been entered, because GetLotData
                // copies that bin into every new row and refuses lots already in it.
                if (TextUtils.isEmpty(toBin.getText().toString().trim())) {
                    ErrorMsg = "请先扫描目标库位!";
                    handler.sendEmptyMessage(3);
                    return;
                }
                //检查是否扫描了重复条码
                if(rbIn.isChecked()) {
                    for (ItemLotDetailData dData : dataDetailList) {
                        if (dData.getInvCode().equals(barCode.getText())) {
                            ErrorMsg = "请勿扫描重复条码!";
                            handler.sendEmptyMessage(3);
                            return;
                        }
                    }
                }
                // The web-service call blocks until it returns, so it runs off the main thread;
                // its reply comes back to the main thread through message 6.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        //验证物料条码
                        CheckLotNoForStackTrans();
                    }
                }).start();
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Three things must all hold: a table has been built, a row has been selected
                    // by a single click, and its lot number is known.
                    if (tableData != null && selectRowIndex != 999 && !TextUtils.isEmpty(selectRowLotNo)) {
                        // Every row whose lot number equals the selected one is removed through
                        // the iterator, which avoids the ConcurrentModificationException a
                        // for-each removal would raise.
                        for (Iterator<ItemLotData> iterator = dataList.iterator(); iterator.hasNext(); ) {
                            if (iterator.next().getLotNo().equals(selectRowLotNo)) {
                                iterator.remove();
                            }
                        }
                        // The table is rebuilt with the columns from gridBarCode. The selection is
                        // then reset, so pressing the button again goes to the else branch until
                        // another row is clicked.
                        tableData = new TableData<>("移库扫描", dataList, columns);
                        smartTable.setTableData(tableData);
                        HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料条码:" + selectRowLotNo + ",移除成功!");
                        selectRowLotNo = "";
                        selectRowIndex = 999;
                    } else {
                        HelpUtil.SetMsg(tvMsg, Color.RED, "尚未扫入任何条码!");
                    }
                } catch (Exception e) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, e.getMessage());
                }
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list never reaches the server; focus goes back to the barcode field
                // instead.
                if (dataList.size() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            StackTransfer();
                        }
                    }).start();
                } else {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                }
            }
        });
    }


    /*校验库位编码*/
    private synchronized void CheckStackCode() {
        Map<String, String> rpc = new HashMap<>();
        // Sends the text as entered, untrimmed, with work point 01.
        rpc.put("StackCode", toBin.getText().toString());
        rpc.put("WorkPointCode", "01");
        try {
            // result is a shared field that is reset before each call. The lookups run one at a
            // time, so the parsing reads this call's reply.
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckStackCode", rpc);
            // A null or empty reply ends the check with no message, so the screen keeps its
            // previous text and focus.
            if (result == null || result.length() == 0)
                return;
            Gson gson = new Gson();
            applicationModel = gson.fromJson(result, ApplicationModel.class);
            // Code "0" accepts the bin and moves focus to the barcode field (message 0); any other
            // code reports the bin as unknown (message 1).
            if (applicationModel.getCode().equals("0")) {
                handler.sendEmptyMessage(0);
            }
            else //库位码不正确
                handler.sendEmptyMessage(1);
        } catch (Exception ex) {
            // Any failure, including a reply Gson cannot map to ApplicationModel, goes to message
            // 99 with the exception text.
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /*验证物料条码 */
    private synchronized void CheckLotNoForStackTrans() {
        //定义Map，封装入参
        Map<String, String> rpc = new HashMap<>();
        rpc.put("BarCode", barCode.getText().toString().trim());
        rpc.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForStackTrans", rpc);
            // A reply of "[{}]" is treated as an unknown barcode. A null reply makes equals throw
            // a NullPointerException, which the catch turns into message 99.
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在!";
                handler.sendEmptyMessage(3);
                return;
            }
            // The list and the table are changed on the main thread, with the reply in the message.
            handler.obtainMessage(6, result).sendToTarget();
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /*序列处理方法*/
    private void GetLotData(String result) {
        /*入库*/
        if(rbIn.isChecked()) {
            // The reply is read as a JSON array of LotDetail. Every returned lot is handled in
            // turn.
            Gson gson = new Gson();
            lotDetails = gson.fromJson(result, new TypeToken<ArrayList<LotDetail>>() {
            }.getType());
            // The first lot already in dataList, or the first whose bin matches the target bin,
            // stops the loop with a red message before gridBarCode runs. Rows added earlier in the
            // same loop stay in dataList and appear at the next table rebuild.
            for (LotDetail detail : lotDetails) {
                boolean isExist = false;
                for (ItemLotData detailData : dataList) {//扫描条码的list集合中，是否存在条码返回list的值
                    if (detailData.getLotNo().equals(detail.getLotNo())) {
                        isExist = true;
                    }
                }
                /*检查是否已经扫描了相同的条码*/
                if (!isExist) {
                    // Entries with an empty lot number are skipped without a message.
                    if (!TextUtils.isEmpty(detail.getLotNo())) {
                        /* 检查当前条码是否所在的库位，和目标库位相同 */
                        if (toBin.getText().toString().toUpperCase().equals(detail.getBinCode().toUpperCase())) {
                            ErrorMsg = "条码所属库位与目标库位相同,请确认后重新扫描!";
                            handler.sendEmptyMessage(3);
                            return;
                        }
                        // Only LotDetail fields shown in the columns are copied; the target bin is
                        // trimmed here but compared untrimmed above.
                        ItemLotData itemLotData = new ItemLotData();
                        itemLotData.setFromWHCode(detail.getBinCode());//源库位
                        itemLotData.setToWHCode(toBin.getText().toString().trim());//目标库位
                        itemLotData.setLotNo(detail.getLotNo());//物料条码
                        itemLotData.setInvName(detail.getInvName());//物料名称
                        itemLotData.setInvStd(detail.getInvStd());//规格型号
                        itemLotData.setCurrentQty(detail.getLotQty() + "");//移库数量
                        itemLotData.setInvUom(detail.getInvUom());//物料单位
                        dataList.add(itemLotData);
                    }
                } else {/* 扫描了相同数据 */
                    ErrorMsg = "条码已经扫入,请勿重复扫描!";
                    handler.sendEmptyMessage(3);
                    return;
                }
            }
            //物料表格生成
            gridBarCode();
            handler.sendEmptyMessage(4);
        }
        /*出库*/
        else if(rbOut.isChecked()){
            // Removes every row whose lot number equals the scanned barcode, ignoring case and
            // surrounding spaces; Flag records whether anything matched.
            boolean Flag=false;
            for (Iterator<ItemLotData> iterator = dataList.iterator(); iterator.hasNext(); ) {
                if (iterator.next().getLotNo().toUpperCase().equals(barCode.getText().toString().trim().toUpperCase())) {
                    iterator.remove();
                    Flag=true;
                }
            }
            if(Flag) {
                // This rebuild reuses columns from gridBarCode and touches views safely, since
                // GetLotData is called only from message 6 on the main thread.
                tableData = new TableData<>("移库扫描", dataList, columns);
                smartTable.setTableData(tableData);
                ErrorMsg = "移除成功!";
                handler.sendEmptyMessage(2);
            }
            else {
                ErrorMsg = "未找到对应条码!";
                handler.sendEmptyMessage(3);
            }
        }
    }

    /*物料表格生成*/
    private void gridBarCode() {

        //取出最后一行目标库位
        WhCode = dataList.get(dataList.size() - 1).getToWHCode();
        //初始化表格默认不显示顶部Title
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());
        // Runs after every successful in-mode scan, rebuilding the column list and the TableData
        // each time so the row click listener sits on the current table. Each Column maps a header
        // to an ItemLotData field name. If dataList is empty at this point, the get above throws
        // and message 6's catch shows the error.
        columns = new ArrayList<>();
        columns.add(new Column("源库位", "FromWHCode"));
        columns.add(new Column("目标库位", "ToWHCode"));
        columns.add(new Column("物料条码", "LotNo"));
        columns.add(new Column("物料名称", "InvName"));
        columns.add(new Column("规格型号", "InvStd"));
        columns.add(new Column("数量", "CurrentQty"));
        columns.add(new Column("单位", "InvUom"));
        tableData = new TableData<>("移库扫描", dataList, columns);
        //配置物料表格点击事件
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<ItemLotData>() {
            @Override
            public void onClick(Column column, ItemLotData itemLotData, int i, final int rowIndex) {
                // mHits holds the times of the last two clicks: the older moves to index 0 and the
                // newest goes to index 1. Clicks at 1000 and 1300 ms give 1000 >= 1300 - 500 =
                // 800, so the detail dialog opens; a slower click only selects the row.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                    showSMTableDialog(itemLotData.getLotNo());
                } else {
                    // The highlighted row index and its lot number are kept for btnDel; the first
                    // click of a double click has already stored them.
                    HelpUtil.ChangeRowBackgroundColor(smartTable, rowIndex);
                    smartTable.invalidate();
                    selectRowIndex = rowIndex;
                    selectRowLotNo = itemLotData.getLotNo();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + rowIndex + "行,物料条码为:" + itemLotData.getLotNo());
                }
            }
        });
        smartTable.setTableData(tableData);
    }
    /*根据条码查看货位和数量*/
    private void showSMTableDialog(String lotNo) {
        /*通过物料编码查询所在库位表格*/
        List<ItemLotData> mList = new ArrayList<>();
        // Lists the rows of dataList with this lot number. GetLotData adds a lot number at most
        // once, so this is the clicked row unless that lot was removed in the meantime.
        for(ItemLotData dData:dataList){
            if(dData.getLotNo().equals(lotNo))
                mList.add(dData);
        }
        View mView = View.inflate(this, R.layout.detialinfo, null);
        smartDetailTable = mView.findViewById(R.id.detailTable);
        // The detail table shows only the column header, which stays fixed while scrolling; the
        // title and the row and column sequence numbers are hidden.
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        smartDetailTable.setData(mList);

        // The inflated view is shown in a BaseDialog stretched to the full width.
        new BaseDialog.Builder(this)
                .setFillWidth(true)
                .setContentView(mView)
                .create()
                .show();
    }
    /*移库确认*/
    private synchronized void StackTransfer() {
        String OldBinCodeListStr = "";
        String NewBinCodeListStr = "";
        String LotNoListStr = "";
        String PQtyListStr= "";
        // The four lists are joined by comma in the same row order, so position i in each refers
        // to the same barcode. Rows A1→B1 (L1, qty 5) and A2→B1 (L2, qty 3) give "A1,A2", "B1,B1",
        // "L1,L2" and "5.0,3.0".
        for(ItemLotData dData:dataList) {
            // The first row is recognised by the old-bin string still being empty, so no leading
            // comma is written.
            if(OldBinCodeListStr.equals("")) {
                OldBinCodeListStr += dData.getFromWHCode();
                NewBinCodeListStr += dData.getToWHCode();
                LotNoListStr += dData.getLotNo();
                PQtyListStr += dData.getCurrentQty();
            }
            else{
                OldBinCodeListStr += ","+dData.getFromWHCode();
                NewBinCodeListStr += ","+dData.getToWHCode();
                LotNoListStr += ","+dData.getLotNo();
                PQtyListStr += ","+dData.getCurrentQty();
            }
        }
        //定义Map，封装入参
        Map<String, String> rpc = new HashMap<>();
        rpc.put("OldBinCodeList", OldBinCodeListStr);
        rpc.put("NewBinCodeList", NewBinCodeListStr);
        rpc.put("BarCodeList", LotNoListStr);
        rpc.put("BarCodeQtyList", PQtyListStr);
        // Apart from the four lists, every value in the request is fixed: user code, user name,
        // work point 01 and the transfer type.
        rpc.put("userCode","demo");
        rpc.put("userName","开发者");
        rpc.put("workPoint","01");
        rpc.put("Type","移库");
        try {
            result="";
            result = WebServiceUtil.GetWSReturnInfo("StackTransfer", rpc);
            // A null or empty reply ends the call silently, leaving dataList and the table as they
            // are.
            if(result==null||result.length()==0)
                return;
            Gson gson = new Gson();
            applicationModel = gson.fromJson(result, ApplicationModel.class);
            // Code "0" leads to message 5, which clears the inputs and the table. Any other code
            // shows the server's message in red and keeps dataList, so the same rows can be sent
            // again.
            if (applicationModel.getCode().equals("0")) {
                ErrorMsg="移库成功!";
                handler.sendEmptyMessage(5);
            }
            else{
                ErrorMsg=applicationModel.getMsg();
                handler.sendEmptyMessage(3);
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    private void clear() {
        // Emptying the fields fires their watchers, whose length guard returns at once, so no bin
        // or barcode lookup starts.
        toBin.setText("");
        barCode.setText("");
        toBin.requestFocus();
        // After clear, the table shows one entry whose fields are all empty strings, kept out of
        // dataList.
        dataList.clear();
        //初始化一个空的实体
        ItemLotData itemLotData = new ItemLotData();
        itemLotData.setFromWHCode("");
        itemLotData.setToWHCode("");
        itemLotData.setLotNo("");
        itemLotData.setInvName("");
        itemLotData.setInvStd("");
        itemLotData.setCurrentQty("");
        itemLotData.setInvUom("");
        // columns is the list built by gridBarCode, so the placeholder keeps the same headers as
        // the scan table.
        tableData = new TableData<>("移库扫描", Collections.singletonList(itemLotData), columns);
        smartTable.setTableData(tableData);
    }

    /**
     * Both entries start at 0, so a first click counts as a double click only if uptime is under
     * 500 ms.
     */
    private long[] mHits = new long[2];

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views. Codes: 0 bin accepted, 1 bin unknown, 2 and 3 show ErrorMsg in blue or
     * red, 4 lots added, 5 transfer done, 6 lot reply to apply, 99 exception text.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:  // 库位条码扫描成功!
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "库位条码扫描成功!");
                    break;
                case 1:  //库位条码不存在
                    toBin.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "库位条码不存在!");
                    break;
                case 2:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;
                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 4:
                    toBin.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "条码扫描成功!");
                    break;
                case 5:
                    // clear runs before the message is set, so the success text stays on screen
                    // after the fields and table are reset.
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;
                case 6:
                    // A lot reply that cannot be read shows its error in red.
                    try {
                        GetLotData((String) msg.obj);
                    } catch (Exception ex) {
                        HelpUtil.SetMsg(tvMsg, Color.RED, ex.getMessage());
                    }
                    break;
                case 99:
                    // Unlike codes 0 to 5, an exception leaves focus where it was.
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
            }
        }
    };
}
