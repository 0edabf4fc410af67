/*
 * Drives a material-issue screen against a requisition. Scanning a requisition number starts a
 * chain of web-service lookups on a worker thread, and the reply fills a table of plan rows.
 * Scanning a lot barcode checks the first-in-first-out rules, then matches the lot to a plan row
 * on the main thread and proposes an outgoing quantity. Confirming spreads that quantity over the
 * matching rows and records per-lot detail entries, and submitting sends the lot numbers and
 * quantities as comma-joined lists. Background work reports back by storing text in ErrorMsg, or
 * by passing a reply string, and posting a numbered message to handler, which changes the views on
 * the main thread. The rows, the details, the selected-row fields and the
 * InvCode/PNo/Batch/WhCode/LotQty values of the last accepted scan are shared by all these steps.
 */
package com.melnefen.icspda.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.table.TableData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnefen.icspda.R;
import com.melnefen.icspda.entity.ApplicationModel;
import com.melnefen.icspda.entity.InvOutData;
import com.melnefen.icspda.entity.InvOutDetailData;
import com.melnefen.icspda.entity.LotDetail;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.BaseDialog;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class INVOutActivity extends AppCompatActivity {
    /**
     * Plan rows of the current requisition. Message 0 replaces the whole list from the
     * CheckVouchCode reply, SetMainTableQty raises their CurrentQty, and delete removes from it.
     * After clear() it holds one blank placeholder row.
     */
    private List<InvOutData> dataList;
    /**
     * Per-lot entries for this requisition, each tied to a plan row by VouchRow and INVCODE.
     * DetailSum replaces this list with a merged copy, and MaterialOut builds the submit lists
     * from it.
     */
    private List<InvOutDetailData> dataDetailList;
    /**
     * Null until the first requisition loads; the delete button checks for that.
     */
    private TableData<InvOutData> tableData;
    private SmartTable smartDetailTable;
    private SmartTable smartTable;
    /**
     * Built in gridBarCode; clear() and delete reuse it when they rebuild the table.
     */
    private List<Column> columns;
    //选中行索引
    private int selectRowIndex=999;
    //选中行物料编码
    private String selectRowInvCode="";
    //选中行序号
    private String selectRowVouchNo="";
    //提示消息
    private TextView tvMsg;
    //领料单号
    private EditText transNo;
    //接口返回数据
    private String result;
    //条码号
    private EditText barCode;
    //出库数量
    private EditText outQty;
    //接口判断结果
    private String isExist;
    //接口返回结果
    private ApplicationModel applicationModel;
    //条码明细
    private LotDetail[] lotDetails;
    //物料批次编码仓库编码
    private String InvCode,PNo,Batch,WhCode;
    /**
     * Set by the confirm button from the matched row's plan quantity just before the plan-limit
     * check.
     */
    private Double PlanQty;
    /**
     * Quantity the last accepted scan may issue: the smaller of the row group's remaining plan
     * quantity and the lot's not-yet-recorded quantity. Confirm uses it as the upper limit, and
     * SetMainTableQty copies it into each new detail.
     */
    private Double LotQty;
    private RadioButton rbIn,rbOut;
    /**
     * Carries text to the handler.
     */
    private String ErrorMsg="";
    private Button btnConfirm, btnDel, btnOk;
    /**
     * Uptimes of the last two row clicks. Example: clicks at 1000 and 1300 ms leave [1000, 1300],
     * and since 1000 >= 1300 - 500 the second click counts as a double click.
     */
    private long[] mHits = new long[2];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invout);
        bindView();


    }

    /**
     * Looks up the views and installs every listener. The handler and the listeners read the
     * fields set here, so this must run before any scan.
     */
    private void bindView() {
        setTitle("材料出库");
        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        transNo = findViewById(R.id.et_transferNo);
        barCode = findViewById(R.id.et_barcode);
        outQty = findViewById(R.id.et_outQty);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        rbIn = findViewById(R.id.rbIn);
        rbOut = findViewById(R.id.rbOut);


        //禁用软键盘
        HelpUtil.disableShowSoftInput(transNo);
        HelpUtil.disableShowSoftInput(barCode);

        // Both lists start empty, so the size checks in delete, submit and the lookups work before
        // any requisition loads.
        dataList = new ArrayList<>();
        dataDetailList = new ArrayList<>();


        //领料单扫码事件
        transNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit that leaves non-empty text starts a new thread. CheckVouchCode is
                // synchronized, so those threads run one at a time, and each reads the field when
                // it runs. The empty text set by clear() starts no lookup.
                if (editable.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckVouchCode();
                        }
                    }).start();
                }
            }
        });

        //领料条码扫描事件
        barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // As with the requisition field, each non-empty edit starts a lookup; clear()
                // empties this field without starting one.
                if (editable.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForReturn();
                        }
                    }).start();
                }
            }
        });
        // Quantity entry and confirm stay locked from here until message 4 reports an accepted
        // scan.
        barCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    outQty.setEnabled(false);
                    btnConfirm.setEnabled(false);
                }
            }
        });

        //确定出库按钮事件
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The loop below stops at the first matching row, so these hold one row's values
                // and do not sum several rows.
                Double DetailQty=0.0,CurrentQty=0.0,HasQty=0.0;
                if (outQty.getText().toString().trim().equals("")){
                    HelpUtil.SetMsg(tvMsg, Color.RED,"请输入出库数量");
                    return;
                }
                // Only the rbIn branch changes rows or details.
                if (rbIn.isChecked()){
                    //判断当前输入是否大于可入数量
                    if(Double.parseDouble(outQty.getText().toString().trim())>LotQty){
                        HelpUtil.SetMsg(tvMsg, Color.RED,"出库数量不能大于条码数量");
                        return;
                    }
                    //找此次物料主表行，并将此物料相关的本次数量相加求和
                    for (int i = 0; i < dataList.size(); i++) {
                        // The match uses the item, project number, batch and warehouse stored by
                        // the last accepted scan.
                        InvOutData invOutData = dataList.get(i);
                        // The codes are compared ignoring case.
                        if (invOutData.getINVCode().equalsIgnoreCase(InvCode)
                                && invOutData.getORDERNO().equalsIgnoreCase(PNo)
                                && invOutData.getcBatch().equalsIgnoreCase(Batch)
                                && invOutData.getWHCode().equalsIgnoreCase(WhCode)){
                            //得到此次物料的本次数量
                            CurrentQty = DetailQty+Double.parseDouble(invOutData.getCurrentQty());
                            // The matched row's plan quantity becomes the limit for the check
                            // below.
                            PlanQty=Double.parseDouble(invOutData.getQuantity());
                            HasQty=HasQty+Double.parseDouble(invOutData.getHasQuantity());
                            // This marks the row for highlighting, but selectRowInvCode is left as
                            // it is, so delete still needs a row click.
                            selectRowIndex = i;
                            //选择要改变行的背景色
                            HelpUtil.ChangeRowBackgroundColor(smartTable, selectRowIndex);
                            DetailQty = CurrentQty;
                            break;
                        }
                    }
                    // Example: plan 10, already issued 4, current 3 and entry 2 give 3 + 2 + 4 =
                    // 9, which passes; entry 4 gives 11 and is refused. Only the single matched
                    // row is compared here, while SetMainTableQty may spread the quantity over
                    // later rows.
                    if((DetailQty+Double.parseDouble(outQty.getText().toString().trim())+HasQty)>PlanQty){
                        HelpUtil.SetMsg(tvMsg,Color.RED,"当前条码数量不能大于计划数量!");
                        return;
                    }
                    //直接写主表当前发货数量
                    SetMainTableQty(Double.parseDouble(outQty.getText().toString().trim()), InvCode, PNo, Batch, WhCode);
                    // 对明细根据物料编码序号相同的进行合并，增加扫描后的直观性
                    DetailSum();
                }
                // Posted after a recorded entry, and also in return mode, which records nothing.
                handler.sendEmptyMessage(5);
            }
        });

        //删除选中行
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A table must be loaded and a row clicked: the index must differ from the 999
                    // no-selection marker, and the code and row number must be set. Clicking a row
                    // in gridBarCode sets all three.
                    if (tableData != null && selectRowIndex != 999 && !TextUtils.isEmpty(selectRowInvCode) && !TextUtils.isEmpty(selectRowVouchNo)) {
                        // Removal by index relies on the table showing dataList in the same order;
                        // rows after it move up by one.
                        dataList.remove(selectRowIndex);
                        // An explicit Iterator lets entries be removed during the walk without a
                        // ConcurrentModificationException. Every detail with the selected row's
                        // code and row number is dropped.
                        Iterator<InvOutDetailData> detailIterator = dataDetailList.iterator();
                        while (detailIterator.hasNext()) {
                            InvOutDetailData item = detailIterator.next();
                            if (item.getINVCODE().equals(selectRowInvCode)&&item.getVouchRow().equals(selectRowVouchNo)){
                                detailIterator.remove();
                            }
                        }
                        // The table is rebuilt from the shortened list with the same columns.
                        tableData = new TableData<>("材料出库信息", dataList, columns);
                        smartTable.setTableData(tableData);
                        //提示信息
                        HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料编码:" + selectRowInvCode + ",移除成功!");
                        //清空
                        selectRowInvCode = "";
                        selectRowIndex = 999;
                    } else {
                        HelpUtil.SetMsg(tvMsg, Color.RED, "尚未扫入任何条码!");
                    }
                } catch (Exception ex) {
                    // Any exception during the removal is shown as red text rather than ending the
                    // screen.
                    HelpUtil.SetMsg(tvMsg, Color.RED, ex.getMessage());
                }
            }
        });

        //提交整个物料单
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This checks only for loaded plan rows; MaterialOut checks the detail quantities
                // itself.
                if (dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }
                // The submit call runs off the main thread, and its outcome comes back as message
                // 2, 3 or 99.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialOut();
                    }
                }).start();
            }
        });
    }

    /**
     * 判断源头单据是否存在
     */
    private synchronized void CheckVouchCode() {
        // Lookup chain on a worker thread: CheckVouchCode, then IsExist, then CheckNum, then
        // message 0. Message 0 carries the `result` saved here, so IsExist and CheckNum write their
        // replies to isExist and leave `result` as it is.
        Map<String, String> param = new HashMap<>();
        // The requisition text is read on the worker thread when the lookup runs, not when the
        // edit happened.
        param.put("VouchCode", transNo.getText().toString());
        param.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckVouchCode", param);
            // A reply of "[{}]" is treated as an unknown requisition. Any other text goes on to
            // IsExist.
            if (!result.equals("[{}]")) {
                IsExist();
            } else {
                ErrorMsg = "源头单据不存在!";
                handler.sendEmptyMessage(99);
            }
        } catch (Exception e) {
            // A failed call ends the chain here, and message 0 is not sent.
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * 是否已经录入过
     */
    private void IsExist() {
        // Second step of the chain; it runs only after CheckVouchCode found the requisition.
        Map<String, String> param = new HashMap<>();
        param.put("VouchCode", transNo.getText().toString());
        param.put("WorkPointCode", "01");
        try {
            isExist = "";
            isExist = WebServiceUtil.GetWSReturnInfo("isexsist", param);
            // A reply of "1" stops the chain. Any other reply, including an empty one, continues
            // to CheckNum.
            if (isExist.equals("1")) {
                ErrorMsg = "该领料单已扫码出库，不能重复扫描!";
                handler.sendEmptyMessage(99);
            } else {
                CheckNum();
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //检查单据数量，结果为0时弹框提示是否删除合并信息
    private void CheckNum(){
        Map<String, String> param = new HashMap<>();
        param.put("VouchCode", transNo.getText().toString());
        param.put("WorkPointCode", "01");
        try {
            // isExist is reused for this reply and overwrites IsExist's answer.
            isExist = "";
            isExist = WebServiceUtil.GetWSReturnInfo("CheckNum", param);
            // A "0" reply posts message 94 but does not stop the chain. Message 0 follows at once,
            // so the grid loads and the delete-merge dialog shows over it.
            if (isExist.equals("0")){
                handler.sendEmptyMessage(94);
            }
            //填充Grid数据
            handler.obtainMessage(0, result).sendToTarget();
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }


    /**
     * Runs on the main thread from message 0. It replaces dataList with a new list parsed from the
     * reply. Each Column's second argument names the InvOutData field that column shows.
     */
    private void gridBarCode(String result) {
        Gson gs = new Gson();
        // `result` is the CheckVouchCode reply that message 0 carries.
        dataList = gs.fromJson(result, new TypeToken<ArrayList<InvOutData>>() {
        }.getType());
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());
        columns = new ArrayList<>();
        columns.add(new Column("序号", "VouchRow"));
        columns.add(new Column("物料编码", "INVCode"));
        columns.add(new Column("物料名称", "INVName"));
        columns.add(new Column("规格型号", "INVSTD"));
        columns.add(new Column("计划数量", "Quantity"));
        columns.add(new Column("已发数量", "HasQuantity"));
        columns.add(new Column("本次数量", "CurrentQty"));
        columns.add(new Column("单位", "INVUOM"));
        columns.add(new Column("项目号", "ORDERNO"));
        columns.add(new Column("批次", "cBatch"));
        columns.add(new Column("仓库", "WHCode"));
        tableData = new TableData<>("材料信息", dataList, columns);
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<InvOutData>() {
            @Override
            public void onClick(Column column, InvOutData invOutData, int i, int rowIndex) {
                System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
                //实现数组的移位操作，点击一次左移一位，末尾补上当前开机时间（cpu的时间）
                mHits[mHits.length-1] = SystemClock.uptimeMillis();
                // mHits[0] now holds the previous click. If that click was within 500 ms, this is
                // a double click: it opens the lot details and leaves the selection unchanged.
                if (mHits[0] >= (SystemClock.uptimeMillis()-500)){
                    //双击事件
                    showSMTableDialog(invOutData.getINVCode(),invOutData.getVouchRow());
                }else{
                    //选择行
                    //选择要改变行的背景色
                    HelpUtil.ChangeRowBackgroundColor(smartTable, rowIndex);
                    smartTable.invalidate();
                    //选中行索引
                    selectRowIndex = rowIndex;
                    // Code and row number are stored because delete uses them to find this row's
                    // details.
                    selectRowInvCode = invOutData.getINVCode();
                    selectRowVouchNo=invOutData.getVouchRow();
                    //提示信息
                    HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + rowIndex + "行,物料编码为:" + invOutData.getINVCode());
                }
            }
        });
        smartTable.setTableData(tableData);
    }
    /**
     * The dialog shows a filtered copy of the details whose row number and item code match the
     * clicked row exactly (case-sensitive), so dataDetailList itself is not changed.
     */
    private void showSMTableDialog(String invCode,String vouchNo) {
        List<InvOutDetailData> detailDataList=new ArrayList<>();
        for(InvOutDetailData item:dataDetailList){
            if (item.getVouchRow().equals(vouchNo)&&item.getINVCODE().equals(invCode)){
                detailDataList.add(item);
            }
        }
        View view = View.inflate(this, R.layout.detialinfo, null);
        smartDetailTable=view.findViewById(R.id.detailTable);
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        smartDetailTable.setData(detailDataList);

        new BaseDialog.Builder(INVOutActivity.this).setFillWidth(true).setContentView(view).create().show();
    }

    /**
     * 扫描条码(若为退货先进先出按入库时间提示)
     *
     */
    private synchronized void CheckLotNoForReturn() {
        Map<String, String> param = new HashMap<>();
        // The barcode text is read on the worker thread when the lookup runs.
        param.put("BarCode", barCode.getText().toString());
        param.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForReturn", param);
            // A reply of "[{}]" marks an unknown barcode. Message 3 shows the text and refocuses
            // the barcode field.
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在!";
                handler.sendEmptyMessage(3);
            } else {
                //判断是否是入库时间最早的批次(出库)
                // GetLotData runs on the main thread, where the rows are changed, and only for a
                // lot that CanOut lets go out.
                if (CanOut()) {
                    // The raw reply travels in the message. When CanOut returned true after
                    // posting 92, that dialog is only a prompt: the lot is passed on whichever
                    // button is pressed.
                    handler.obtainMessage(7, result).sendToTarget();
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //判断是否是先进先出的入库时间最早的出库
    private boolean CanOut() {
        // Uses a local result, so the shared result field keeps the lot reply that
        // CheckLotNoForReturn needs afterwards.
        Map<String, String> param = new HashMap<>();
        param.put("LotNO", barCode.getText().toString());
        param.put("workPoint", "01");
        try {
            String result = WebServiceUtil.GetWSReturnInfo("CanOut", param);
            // "2" asks for confirmation; "3" means first-in-first-out is enforced: an OK-only
            // notice, and the lot is not taken.
            if (result.equals("2")) {
                //进行提示
                handler.sendEmptyMessage(92);
                return true;
            }
            //做了先进先出限制
            if (result.equals("3")) {
                handler.sendEmptyMessage(93);
                return false;
            }
        } catch (Exception e) {
            // A failed check posts 99 and blocks the lot.
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
            return false;
        }
        // Any other reply, empty included, lets the lot go out with no prompt.
        return true;
    }

    /**
     * 获取出库数量信息
     *
     */
    private void GetLotData(String result) {
        // isFound, rowNo and isScanned are declared outside the lot loop, so once one lot sets
        // them they stay set for the rest of the reply.
        int isFound = 0;
        String rowNo = "";
        //明细中是否已经存入过当前条码
        boolean isScanned = false;
        // Issue mode parses the reply as an array of lots. Return mode ignores the reply and
        // undoes recorded quantities for the scanned lot number.
        if (rbIn.isChecked()) {
            Gson gs = new Gson();
            lotDetails = gs.fromJson(result, LotDetail[].class);
            //查看物料是否需要,判断本次数量是否大于可发
            for (LotDetail item : lotDetails) {
                // Lots with no lot number in the reply are skipped.
                if (TextUtils.isEmpty(item.getLotNo())) {
                    continue;
                }
                //先找此物料的序号
                for (int i = 0; i < dataList.size(); i++) {
                    // Unlike the confirm lookup, this match is case-sensitive.
                    if (dataList.get(i).getINVCode().equals(item.getInvCode()) && dataList.get(i).getcBatch().equals(item.getBatch())
                            && dataList.get(i).getORDERNO().equals(item.getOrderNo()) && dataList.get(i).getWHCode().equals(item.getWHCode())) {
                        // The first matching row's number is the row the new detail is tied to.
                        rowNo = dataList.get(i).getVouchRow();
                        isFound = 1;
                        break;
                    }
                }
                //明细中查找是否已经存入过当前条码，用于判断是否再次录入此条码
                for (InvOutDetailData detail : dataDetailList) {
                    // isScanned means the scanned text already appears as a lot number among the
                    // details, ignoring case.
                    if (barCode.getText().toString().toUpperCase().equals(detail.getLotNO().toUpperCase())) {
                        isScanned = true;
                    }
                    // Any existing detail with this lot's number, ignoring case, rejects the scan
                    // at once with message 3.
                    if (detail.getLotNO().toUpperCase().equals(item.getLotNo().toUpperCase())) {
                        ErrorMsg = "条码已经扫入，请勿重复扫描!";
                        handler.sendEmptyMessage(3);
                        return;
                    }

                }
                //如果物料不存在，则报错
                if (isFound == 0) {
                    // This runs after the duplicate test, so a repeated lot is reported as a
                    // duplicate even when it no longer matches a row.
                    ErrorMsg = "条码对应物料/项目号/批次/仓库与生产工单不符!";
                    handler.sendEmptyMessage(3);
                    return;
                }
                //如果本次没有扫码过，直接加入明细数据
                if (!isScanned) {
                    // A placeholder detail with CurrentQty "0.00" is added now. Confirm later
                    // records the real quantity in a separate entry from SetMainTableQty, and
                    // DetailSum merges that entry into this one when lot, code and row agree.
                    InvOutDetailData lotData = new InvOutDetailData();
                    lotData.setVouchRow(rowNo);
                    lotData.setLotNO(item.getLotNo());
                    lotData.setINVCODE(item.getInvCode());
                    lotData.setINVNAME(item.getInvName());
                    lotData.setLotQty(item.getLotQty() + "");
                    lotData.setCurrentQty("0.00");
                    lotData.setTransferNO(transNo.getText().toString().trim());
                    lotData.setOrderNO(item.getOrderNo());
                    lotData.setVenderLotNO(item.getBatch());
                    dataDetailList.add(lotData);
                }
                //条码数量
                ErrorMsg = item.getLotQty() + "";
                // Message 11 first fills the quantity field with the full lot quantity. When a
                // detail exists, a second message 11 below replaces it with the allowed amount.
                handler.obtainMessage(11, ErrorMsg).sendToTarget();
                // 计划，已发，本次总数
                Double PlanS=0.0;
                Double HasS=0.0;
                Double CurrentS=0.0;
                //累计此物料的计划、已发、本次数量
                for (InvOutData d : dataList) {
                    // Sums every row with the same item, project number and batch, ignoring case
                    // and regardless of warehouse. Example: rows planned 10 and 5, issued 4 and 0,
                    // current 2 and 0 give 15 - 4 - 2 = 9 available.
                    if (d.getINVCode().toUpperCase().equals(item.getInvCode().toUpperCase())
                            && d.getORDERNO().toUpperCase().equals(item.getOrderNo().toUpperCase())
                            && d.getcBatch().toUpperCase().equals(item.getBatch().toUpperCase())) {
                        PlanS += Double.parseDouble(d.getQuantity());
                        HasS += Double.parseDouble(d.getHasQuantity());
                        CurrentS += Double.parseDouble(d.getCurrentQty());
                    }
                }
                //可用数量
                Double availableQty = PlanS - HasS - CurrentS;
                //判定本次是否可以扫码
                // Holds whenever a detail exists, which is always true right after one was added
                // above.
                if (dataDetailList != null && dataDetailList.size() > 0) {
                    Double localsumCurrentQuantity = 0.0;
                    for (InvOutDetailData d : dataDetailList) {
                        if (d.getLotNO().toUpperCase().equals(item.getLotNo().toUpperCase())) {
                            //实际
                            localsumCurrentQuantity += Double.parseDouble(d.getCurrentQty());
                        }
                    }
                    // This test runs before that subtraction. A lot with stock that is fully
                    // recorded passes here, and the LotQty check below stops it.
                    if (item.getLotQty() == 0) {
                        ErrorMsg = "条码库存为零,请确认!";
                        // Takes back the placeholder detail added above, so it does not block the submit.
                        if (!isScanned) dataDetailList.remove(dataDetailList.size() - 1);
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    item.setLotQty(item.getLotQty() - localsumCurrentQuantity);
                    // Example: lot 8 with 3 already recorded leaves 5. With 9 available, LotQty is
                    // 5; with 4 available, LotQty is 4.
                    LotQty = (availableQty > item.getLotQty()) ? item.getLotQty() : availableQty;
                    if (LotQty == 0) {
                        ErrorMsg = "当前扫描的物料已领完!";
                        // The last entry is the placeholder added for this lot when it was not
                        // already scanned.
                        if (!isScanned) dataDetailList.remove(dataDetailList.size() - 1);
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    ErrorMsg = LotQty.toString();
                    handler.obtainMessage(11, ErrorMsg).sendToTarget();
                    // These four fields, which confirm reads, are replaced only when the scan
                    // passes every check.
                    InvCode = item.getInvCode();
                    PNo = item.getOrderNo();
                    Batch = item.getBatch();
                    WhCode = item.getWHCode();
                }
            }
            // This is posted after the loop even when no lot in the reply was usable, and it
            // re-enables quantity entry and confirm.
            handler.sendEmptyMessage(4);
        }else if(rbOut.isChecked()){
            // With no recorded details there is nothing to undo.
            if (dataDetailList.size()==0) return;
            // Walking from the end means removing the current entry does not move the entries
            // still to be visited.
            for (int i=dataDetailList.size();i>0;i--){
                InvOutDetailData detailData= dataDetailList.get(i - 1);
                // In this mode the scanned text is compared with the lot number.
                if (detailData.getLotNO().toUpperCase().equals(barCode.getText().toString().toUpperCase())){
                    //主表恢复发货数量
                    for (InvOutData invData:dataList){
                        // Only the first row with the same item code and row number and a positive
                        // CurrentQty is reduced, and the entry is removed only when such a row
                        // exists. Example: row CurrentQty 5 and entry 3 leave "2.0".
                        if (detailData.getINVCODE().equals(invData.getINVCode()) && Double.parseDouble(invData.getCurrentQty())>0&&detailData.getVouchRow().equals(invData.getVouchRow())){
                            invData.setCurrentQty(Double.parseDouble(invData.getCurrentQty())-Double.parseDouble(detailData.getCurrentQty())+"");
                            dataDetailList.remove(detailData);
                            break;
                        }
                    }
                }
            }
        }
    }

    // 写主表的已发数量
    private void SetMainTableQty(Double qty, String invCode, String pNo, String batch, String whCode) {
        // Spreads qty over rows whose code, project number, batch and warehouse together equal the
        // scanned lot's, in list order, and records one detail per row it fills. A row's room is
        // Quantity - HasQuantity - CurrentQty.
        for (int i = 0; i < dataList.size(); i++) {
            InvOutData invOutData = dataList.get(i);
            String vInvCode = invOutData.getINVCode();
            Double vQuantity = Double.parseDouble(invOutData.getQuantity());
            Double vHasQuantity = Double.parseDouble(invOutData.getHasQuantity());
            Double vCurrentQty = Double.parseDouble(invOutData.getCurrentQty());
            String vOrderNo = invOutData.getORDERNO();
            String vBatch = invOutData.getcBatch();
            String vWhCode = invOutData.getWHCode();
            //判断物料是否相同
            if ((vInvCode + vOrderNo + vBatch + vWhCode).equals(invCode + pNo + batch + whCode)) {
                //对比此条码的数量，要是大于计划总数则一直填充至等于计划总数，回写本次发货数量
                if (qty > (vQuantity - vHasQuantity - vCurrentQty) && vQuantity - vHasQuantity - vCurrentQty != 0 && qty != 0) {

                    //判断此物料时都是最后一行，是则全部填充，不是则填充至当前可发数量
                    boolean isLastRow=true;
                    //判断此物料行，是否此物料最后一行
                    for (int j=0;j<dataList.size();j++){
                       // Only the item code is compared, so a later row with the same code but
                       // another batch or warehouse also makes this row non-last.
                       if (dataList.get(j).getINVCode().equals(vInvCode)&& j>i){
                           isLastRow=false;
                        }
                    }
                    InvOutDetailData invOutDetail = new InvOutDetailData();
                    // Example: room 3, qty 5, a later row exists: this row gets +3, its detail
                    // records 3, and 2 is left for the next matching row. On the last row, the
                    // whole remaining qty goes onto the row.
                    if (!isLastRow){
                        //多余的数量给下行
                        qty=qty-(vQuantity - vHasQuantity - vCurrentQty);
                        invOutData.setCurrentQty(vCurrentQty + (vQuantity - vHasQuantity - vCurrentQty) + "");
                        invOutDetail.setCurrentQty((vQuantity - vHasQuantity - vCurrentQty) + "");
                    }else{
                        //填充到计划数量
                        invOutData.setCurrentQty(vCurrentQty + qty + "");
                        invOutDetail.setCurrentQty(qty + "");
                    }

                    invOutDetail.setLotNO(barCode.getText().toString().trim());
                    invOutDetail.setINVCODE(invOutData.getINVCode());
                    invOutDetail.setINVNAME(invOutData.getINVName());
                    invOutDetail.setLotQty(LotQty.toString());
                    invOutDetail.setVouchRow(invOutData.getVouchRow());
                    invOutDetail.setTransferNO(transNo.getText().toString().trim());
                    invOutDetail.setVenderLotNO(batch);
                    dataDetailList.add(invOutDetail);
                    // The loop goes on to later rows, which can take the remaining qty.
                    continue;

                } else if (qty <= (vQuantity - vHasQuantity) && qty != 0 && vQuantity - vHasQuantity - vCurrentQty != 0) {
                    // Here the remaining qty is compared against plan minus issued, without
                    // CurrentQty, and it all goes onto this row.
                    invOutData.setCurrentQty(vCurrentQty + qty + "");
                    InvOutDetailData invOutDetail = new InvOutDetailData();
                    invOutDetail.setLotNO(barCode.getText().toString().trim());
                    invOutDetail.setINVCODE(invOutData.getINVCode());
                    invOutDetail.setINVNAME(invOutData.getINVName());
                    invOutDetail.setLotQty(LotQty.toString());
                    invOutDetail.setVouchRow(invOutData.getVouchRow());
                    invOutDetail.setTransferNO(transNo.getText().toString().trim());
                    invOutDetail.setCurrentQty(qty + "");
                    dataDetailList.add(invOutDetail);
                    // qty becomes zero, so later rows take nothing more.
                    qty = 0.0;
                    continue;
                }
            }
        }
    }

    /**
     * 对同一行出库物料的明细再汇总，不需要多次累加
     */
    private void DetailSum() {
        // Merges details with the same item code and lot (ignoring case) and row number into the
        // first occurrence, so one lot on a row shows one running total. Example: two entries of
        // lot L1 for row 1 with 3 and 2 become one entry with 5.
        Double qtyAll = 0.0;
        List<InvOutDetailData> invDetailListNew = new ArrayList<>();
        for (InvOutDetailData detail : dataDetailList) {
            // The first detail always goes into the new list. Each later one is merged into the
            // first earlier entry that matches, or appended when none matches.
            if (invDetailListNew.size() > 0) {
                boolean merged = false;
                for (InvOutDetailData newDetail : invDetailListNew) {
                    if (newDetail.getINVCODE().toUpperCase().equals(detail.getINVCODE().toUpperCase())
                            && newDetail.getVouchRow().equals(detail.getVouchRow())
                            && newDetail.getLotNO().equalsIgnoreCase(detail.getLotNO())) {
                        qtyAll = Double.parseDouble(newDetail.getCurrentQty()) + Double.parseDouble(detail.getCurrentQty());
                        // Updates the first entry in place; it keeps its own fields (such as
                        // VenderLotNO), and the later entry is dropped.
                        newDetail.setCurrentQty(qtyAll + "");
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    invDetailListNew.add(detail);
                }
            } else {
                invDetailListNew.add(detail);
            }
        }
        // The field now refers to the merged list, which holds the same detail objects with
        // updated quantities.
        dataDetailList = invDetailListNew;
    }

    /**
     * 保存发货单信息
     *
     */
    private synchronized void MaterialOut() {
        // Builds two parallel comma-separated lists in detail order. Example: details L1 at 5.0
        // and L2 at 2.5 give "L1,L2" and "5.0,2.5".
        String barCodeList = "", barCodeQtyList = "";
        for (InvOutDetailData detailData : dataDetailList) {
            Double currentQty = Double.parseDouble(detailData.getCurrentQty());
            // Details whose VenderLotNO is "0" are left out of both lists. Any other detail with a
            // quantity of zero or less stops the submit with message 99.
            if (!detailData.getVenderLotNO().equals("0")) {
                if (currentQty > 0) {
                    if (barCodeList.equals("")) {
                        barCodeList = barCodeList + detailData.getLotNO();
                        barCodeQtyList = barCodeQtyList + currentQty;
                    } else {
                        barCodeList = barCodeList + "," + detailData.getLotNO();
                        barCodeQtyList = barCodeQtyList + "," + currentQty;
                    }
                } else {
                    ErrorMsg = "本次提交数量为0，请确认后再提交";
                    handler.sendEmptyMessage(99);
                    return;
                }
            }
        }
        // The row lists go empty, so only lot-level quantities are sent.
        Map<String, String> param = new HashMap<>();
        param.put("POCode", transNo.getText().toString().trim());
        param.put("PoRowList", "");
        param.put("PoRowQtyList", "");
        param.put("BarCodeList", barCodeList);
        param.put("BarCodeQtyList", barCodeQtyList);
        param.put("userCode", "demo");
        param.put("userName", "开发者");
        param.put("workPoint", "01");
        param.put("Type", "发");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("MaterialOut", param);
            // A null or empty reply posts no message, so the screen stays as it is.
            if (result != null && result.length() != 0) {
                applicationModel = new Gson().fromJson(result, ApplicationModel.class);
                // Code 0 means success, and message 2 then clears the screen. Any other code shows
                // the server's text through message 3. A code that is not a number lands in the
                // catch block and posts 99.
                if (Integer.parseInt(applicationModel.getCode()) == 0) {
                    if (applicationModel.getMsg().equals("整单出库成功")) {
                        ErrorMsg = "整单出库成功!";
                    } else {
                        ErrorMsg = "出库成功!";
                    }
                    handler.sendEmptyMessage(2);
                } else {
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }
    /**
     * 消息handler
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 0 load grid, 1 error and focus the requisition field, 2 success and clear, 3 error
            // and focus the barcode, 4 scan accepted, 5 entry recorded, 7 read the scanned lot, 11
            // set outQty, 92/93 FIFO dialogs, 94 delete-merge prompt, 99 error text.
            switch (msg.what) {
                case 0:
                    // Clearing first drops the previous requisition's rows and details.
                    // gridBarCode then swaps in a new row list.
                    dataList.clear();
                    dataDetailList.clear();
                    gridBarCode((String) msg.obj);
                    //重新获取焦点
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "源头单据扫描成功!");
                    break;
                case 99:
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 1:
                    transNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 2:
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;
                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 4:
                    outQty.setEnabled(true);
                    btnConfirm.setEnabled(true);
                    outQty.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "条码扫描成功!");
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "退货数量记录成功!");
                    break;
                case 7:
                    // A lot reply that cannot be read shows its error in red.
                    try {
                        GetLotData((String) msg.obj);
                    } catch (Exception e) {
                        HelpUtil.SetMsg(tvMsg, Color.RED, e.getMessage());
                    }
                    break;
                case 11:
                    // Setting this text starts no lookup, because only transNo and barCode have
                    // watchers.
                    outQty.setText((String) msg.obj);
                    break;
                case 92:
                    MessageBoxOKCancel("该批次不是最早入库的批次,确定用此条码出库吗?");
                    break;
                case 93:
                    MessageBoxOK("该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!");
                    break;
                case 94:
                    MessageBoxOKCancel2();
                    break;
            }
        }
    };

    /**
     * 清空页面
     *
     */
    private void clear() {
        // Emptying the fields fires their watchers, but empty text starts no lookup.
        transNo.setText("");
        barCode.setText("");
        outQty.setText("");
        transNo.requestFocus();
        dataList.clear();
        dataDetailList.clear();
        //占用Grid
        InvOutData emptyRow = new InvOutData();
        emptyRow.setVouchRow("");
        emptyRow.setINVCode("");
        emptyRow.setINVName("");
        emptyRow.setINVSTD("");
        emptyRow.setQuantity("");
        emptyRow.setHasQuantity("");
        emptyRow.setCurrentQty("");
        emptyRow.setINVUOM("");
        emptyRow.setORDERNO("");
        emptyRow.setcBatch("");
        emptyRow.setWHCode("");
        dataList.add(emptyRow);
        // Reuses the columns from the last gridBarCode, so the table shows one blank row.
        tableData = new TableData<>("材料出库", dataList, columns);
        smartTable.setTableData(tableData);
    }

    /**
     * 提示框
     *
     */
    private void MessageBoxOKCancel(String str) {
        // Both buttons only close the dialog, and Cancel also refocuses the barcode. By the time
        // this shows, CheckLotNoForReturn has already passed the lot on.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", null);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                barCode.requestFocus();
            }
        });
        builder.setMessage(str);
        builder.setTitle("先进先出提示");
        builder.show();
    }

    /**
     * 提示框
     *
     */
    private void MessageBoxOK(String str) {
        // Only a notice: CanOut has already refused the lot.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", null);
        builder.setMessage(str);
        builder.setTitle("先进先出提示");
        builder.show();
    }

    /**
     * 提示框
     *
     */
    private void MessageBoxOKCancel2() {
        // OK runs DeleteCode on a new thread; Cancel leaves the grid that was just loaded.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                new Thread(new Runnable() {
                    @SuppressLint("NewApi")
                    @Override
                    public void run() {
                        DeleteCode();
                    }
                }).start();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.setMessage("领料信息存在变更，是否删除合并信息");
        builder.setTitle("提示");
        builder.show();
    }

    private void DeleteCode() {
        // The reply is ignored. Any call that returns without an exception counts as a deletion,
        // and message 2 then clears the screen, including the grid that was just loaded.
        Map<String, String> param = new HashMap<>();
        param.put("VouchCode", transNo.getText().toString());
        param.put("WorkPointCode", "01");
        try {
            WebServiceUtil.GetWSReturnInfo("DeleteCode", param);
            ErrorMsg = "删除成功";
            handler.sendEmptyMessage(2);

        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

}
