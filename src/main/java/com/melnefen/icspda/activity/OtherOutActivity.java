/*
 * Drives a handheld screen that issues stock against a source document by barcode. Scanning a
 * document number fetches its rows on a worker thread and hands the JSON to the UI thread through
 * handler message 0, where gridBarCode fills the table. Scanning a lot barcode then runs
 * CheckLotNoForOtherOut, the first-in-first-out check in CanOut and GetLotData, which pre-fills
 * the quantity field. Confirm spreads the quantity over matching rows and logs per-barcode detail
 * records, Delete drops a selected row with its details, and OK posts everything through OtherOut.
 * Worker threads and the handler share the result, ErrorMsg, LotQty and InvCode fields, and a
 * document must be scanned before any barcode, since only gridBarCode sets the columns and the row
 * list.
 */
package com.melnefen.icspda.activity;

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
import com.melnefen.icspda.entity.ItemLotData;
import com.melnefen.icspda.entity.ItemLotDetailData;
import com.melnefen.icspda.entity.LotDetail;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.BaseDialog;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class OtherOutActivity extends AppCompatActivity
{
    private EditText transferNo, barCode, outQty;
    private Button btnConfirm, btnDel, btnOk;
    private RadioButton rbIn, rbOut;
    private TextView tvMsg;
    private SmartTable smartTable,smartDetailTable;
    /**
     * Rows of the scanned source document, one ItemLotData per row; gridBarCode and DetailSum
     * replace the whole list, and after clear() it holds a single blank row.
     */
    private List<ItemLotData> dataList;
    private List<LotDetail> lotDetails;
    /**
     * Per-barcode issue records created by SetMainTableQty; each ties a lot number and a quantity
     * to a document row, and Delete, the detail dialog and OtherOut's barcode lists all read them.
     */
    private List<ItemLotDetailData> dataDetailList;
    private List<Column> columns;
    private TableData<ItemLotData> tableData;
    /**
     * Raw reply of the last web service call; GetLotData parses it right after
     * GetLotDataForOtherOut fills it, so the two must run in that order on the same thread.
     */
    private String result;
    private ApplicationModel applicationModel;
    /**
     * LotQty is the most that may be issued for the current barcode; GetLotData sets it and the
     * Confirm button checks against it.
     */
    private Double PlanQty, LotQty;
    /**
     * 999 marks that no row is selected; the Delete button refuses to act while the index holds
     * this value.
     */
    private int selectRowIndex = 999;
    private String selectRowInvCode = "",selectRowVouchNo="";
    /**
     * InvCode is not a bare item code here: GetLotData stores item code, warehouse, order number
     * and batch joined together, and SetMainTableQty matches rows on that same joined key.
     * ErrorMsg carries the text for most handler messages and, for message 11, the quantity to
     * pre-fill.
     */
    private String WhCode, InvCode,isExist, PNo, Batch,ErrorMsg="";
    /**
     * Timestamps of the last two table row clicks, oldest first, used to tell a double click from
     * a single one.
     */
    private long[] mHits = new long[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otherout);
        this.bindView();
    }

    /**
     * Looks up the views and wires every listener; each network call starts on a new thread from a
     * listener, and results come back only through the handler.
     */
    private void bindView()
    {
        this.setTitle("其他出库");
        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        transferNo = findViewById(R.id.et_transferNo);
        barCode = findViewById(R.id.et_barcode);
        outQty = findViewById(R.id.et_outQty);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);

        rbIn = findViewById(R.id.rbIn);
        rbOut = findViewById(R.id.rbOut);

        //禁用软键盘
        HelpUtil.disableShowSoftInput(transferNo);
        HelpUtil.disableShowSoftInput(barCode);

        dataList = new ArrayList<>();
        dataDetailList = new ArrayList<>();

        this.transferNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the field, as clear() does, also fires this watcher; the length check
                // keeps that from starting a lookup with an empty number.
                if(editable.toString().length()>0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckCodeForOtherOut();
                        }
                    }).start();
                }
            }
        });
        this.barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length()>0) {
                    // In the rbIn mode a lot number already present among the detail records is
                    // rejected locally, compared case-insensitively, before any network call.
                    if (rbIn.isChecked()) {
                        for (ItemLotDetailData detailData : dataDetailList) {
                            if (detailData.getLotNo().equalsIgnoreCase(barCode.getText().toString().trim())) {
                                ErrorMsg = "请勿扫描重复条码!";
                                handler.sendEmptyMessage(3);
                                return;
                            }
                        }
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForOtherOut();
                        }
                    }).start();
                }
            }
        });
        // Entering the barcode field locks the quantity field and Confirm; only handler message 4,
        // sent once GetLotData accepts a lot, unlocks them, so a quantity can only be confirmed
        // after a barcode has passed the checks.
        this.barCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focus) {
                if (focus) {
                    outQty.setEnabled(false);
                    btnConfirm.setEnabled(false);
                }
            }
        });
        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside the rbIn mode a non-empty quantity skips every check and goes straight
                // to message 5.
                if (outQty.getText().toString().trim().equals("")) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请输入出库数量");
                    return;
                } else {
                    if (rbIn.isChecked()) {
                        if (Double.parseDouble(outQty.getText().toString().trim()) > LotQty) {
                            HelpUtil.SetMsg(tvMsg, Color.RED, "出库数量不能大于条码数量");
                            return;
                        } else {
                            // Adds up quantities already recorded in details whose item code
                            // equals the scanned text, case-insensitively, so repeated
                            // confirmations cannot exceed LotQty in total. With LotQty 10 and 4
                            // already recorded, entering 7 gives 11 and is rejected, while 6
                            // passes.
                            Double sameCodeQty = 0.0;
                            for (int loop = 0; loop < dataDetailList.size(); loop++) {
                                ItemLotDetailData item = dataDetailList.get(loop);
                                if (item.getInvCode().toUpperCase().equals(barCode.getText().toString().toUpperCase())) {
                                    sameCodeQty += Double.parseDouble(item.getCurrentQty());
                                }
                            }
                            if ((sameCodeQty + Double.parseDouble(outQty.getText().toString().trim())) > LotQty) {
                                HelpUtil.SetMsg(tvMsg, Color.RED, "当前条码出库总和已经超出库存总和，请确认后重新扫描!");
                                return;
                            }

                            // SetMainTableQty runs first because it reads InvCode and LotQty from
                            // the last GetLotData and adds the detail records; DetailSum then
                            // merges duplicate rows.
                            SetMainTableQty(Double.parseDouble(outQty.getText().toString().trim()));
                            DetailSum();
                        }
                    }
                }
                handler.sendEmptyMessage(5);
            }
        });
        this.btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (tableData == null) {
                        HelpUtil.SetMsg(tvMsg, Color.RED, "尚未扫入任何条码!");
                        return;
                    }
                    // A selection counts only with an index, an item code and a row number; the
                    // row click handler sets all three together.
                    if (selectRowIndex==999||TextUtils.isEmpty(selectRowInvCode)||TextUtils.isEmpty(selectRowVouchNo)) {
                        HelpUtil.SetMsg(tvMsg, Color.RED, "尚未扫入任何条码!");
                        return;
                    }

                    // The row is removed by its list position, and its details by item code and
                    // row number.
                    dataList.remove(selectRowIndex);
                    //删除明细表记录
                    Iterator<ItemLotDetailData> detailIterator = dataDetailList.iterator();
                    while (detailIterator.hasNext())
                    {
                        ItemLotDetailData detailData1 = detailIterator.next();
                        // The records of the deleted row are removed. They are matched by item
                        // code and by the selected row number.
                        if(detailData1.getInvCode().equals(selectRowInvCode)&&detailData1.getVouchRow().equals(selectRowVouchNo)) {
                            detailIterator.remove();
                        }
                    }

                    // A fresh TableData is built so the SmartTable redraws from the shortened
                    // list.
                    tableData = new TableData<ItemLotData>("其他出库", dataList, columns);
                    smartTable.setTableData(tableData);
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料编码:" + selectRowInvCode + ",移除成功!");
                    // Resetting the item code and the index returns the selection to its empty
                    // state, so a second press is refused.
                    selectRowInvCode ="";
                    selectRowIndex =999;
                }
                catch (Exception ex)
                {
                    HelpUtil.SetMsg(tvMsg, Color.RED, ex.getMessage());
                }
            }
        });
        this.btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting needs at least one document row; the blank row clear() leaves is none.
                if (dataList.size() <= 0 || TextUtils.isEmpty(dataList.get(0).getVouchRow())) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        OtherOut();
                    }
                }).start();
            }
        });
    }

    /**
     * These synchronized methods lock on the activity, so this method, CheckLotNoForOtherOut,
     * GetLotDataForOtherOut and OtherOut run one at a time and their writes to the shared result
     * field do not interleave.
     */
    private synchronized void CheckCodeForOtherOut()//验证出库单
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("TransferNO",transferNo.getText().toString());
        map.put("WorkPoint", "01");
        try {
            result="";
            result=WebServiceUtil.GetWSReturnInfo("CheckCodeForOtherOut", map);
            // "[{}]" is the reply with no source document. Anything else travels in message 0,
            // and the UI thread parses it in gridBarCode.
            if (!result.equals("[{}]")) {
                handler.obtainMessage(0, result).sendToTarget();
            } else {
                ErrorMsg ="源头单据不存在!";
                handler.sendEmptyMessage(1);
            }
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null", so the contains
            // check cannot throw; one known server message is matched by substring and shown
            // alone, without the rest of the exception text.
            if(String.valueOf(ex.getMessage()).contains("该移库单已完成杂发，请勿重复操作！"))
            {
                ErrorMsg="该移库单已完成杂发，请勿重复操作！";
            }
            else {
                ErrorMsg=ex.getMessage();
            }
            handler.sendEmptyMessage(99);
        }
    }
    /**
     * GetLotData, reached from here, calls the synchronized GetLotDataForOtherOut; Java monitors
     * are reentrant, so the thread that already holds the activity's lock enters it without
     * blocking.
     */
    private synchronized void CheckLotNoForOtherOut()//验证条码是否可以出库
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("TransferNO",transferNo.getText().toString());
        map.put("BarCode", barCode.getText().toString());
        map.put("workPoint", "01");
        try {
            result="";
            result=WebServiceUtil.GetWSReturnInfo("CheckLotNoForOtherOut", map);
            // An empty reply ends the check silently, with no message and no change to the screen.
            if(result==null||result.length()==0) return;
            Gson gson = new Gson();
            applicationModel = gson.fromJson(result, ApplicationModel.class);
            // Reply code "1" means the server refuses this barcode for this document, and its
            // message is shown; any other code moves on to the first-in-first-out check.
            if (applicationModel.getCode().equals("1")) {
                ErrorMsg=applicationModel.getMsg();
                handler.sendEmptyMessage(3);
            } else {
                // GetLotData runs only when CanOut lets the lot go out. Messages 92 and 93 show
                // dialogs on the UI thread.
                if (CanOut()) {
                    GetLotData();
                }
            }
        } catch (Exception ex) {
            ErrorMsg=ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }
    //成功获取源头单据数据
    private void gridBarCode(String result) {
        Gson gson = new Gson();
        // result is the reply of CheckCodeForOtherOut that message 0 carried.
        dataList = gson.fromJson(result, new TypeToken<ArrayList<ItemLotData>>() {}.getType());
        //初始表格样式
        HelpUtil.InitSmartTable(smartTable,getApplicationContext());
        //添加列表
        columns = new ArrayList<>();
        // Each Column maps a header to an ItemLotData field name, and SmartTable reads that field
        // to fill the cell.
        columns.add(new Column("序号", "VouchRow"));
        columns.add(new Column("物料编码", "InvCode"));
        columns.add(new Column("物料名称", "InvName"));
        columns.add(new Column("规格型号", "InvStd"));
        columns.add(new Column("计划数量", "PlanQty"));
        columns.add(new Column("已发数量", "HasQty"));
        columns.add(new Column("本次数量", "CurrentQty"));
        columns.add(new Column("单位", "InvUom"));
        columns.add(new Column("项目号", "OrderNo"));
        columns.add(new Column("批次", "Batch"));
        columns.add(new Column("仓库", "WHCode"));

        tableData = new TableData<ItemLotData>("其他出库", dataList, columns);
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<ItemLotData>() {
            @Override
            public void onClick(Column column, ItemLotData row, int colNum, int rowNum) {
                // Shifts the older timestamp out and stores this click's time last, so mHits[0]
                // ends up as the previous click's time. With one click at 1000 ms and another at
                // 1300 ms, mHits[0] is 1000, which is within 500 ms of 1300, so the detail dialog
                // opens and the selection stays as it was.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
                mHits[mHits.length-1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis()-500)) {
                    showSMTableDialog(row.getInvCode(),row.getVouchRow());
                }
                else {
                    //更改选中行颜色
                    HelpUtil.ChangeRowBackgroundColor(smartTable, rowNum);
                    //刷新表格数据
                    smartTable.invalidate();
                    // rowNum is the table's row number, and Delete later uses it directly as a
                    // dataList index.
                    selectRowIndex = rowNum;
                    selectRowInvCode = row.getInvCode();
                    selectRowVouchNo = row.getVouchRow();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + rowNum + "行,物料编码为:" + row.getInvCode());
                }
            }
        });
        smartTable.setTableData(tableData);
    }
    /**
     * Shows only the detail records of one document row, matched on both row number and item code,
     * in a separate SmartTable inside a full-width dialog.
     */
    private void showSMTableDialog(String InvCode,String RowNo) {
        List<ItemLotDetailData> dt=new ArrayList<>();
        for(ItemLotDetailData item:dataDetailList)
        {
           if(item.getVouchRow().equals(RowNo)&& item.getInvCode().equals(InvCode))
           {
               dt.add(item);
           }
        }
        View view = View.inflate(this, R.layout.detialinfo, null);
        smartDetailTable =  view.findViewById(R.id.detailTable);
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        smartDetailTable.setData(dt);

        new BaseDialog.Builder(this).
                setFillWidth(true).setContentView(view).
                create().
                show();
    }

    //先进先出校验
    private boolean CanOut() {
        // Runs on the worker thread from CheckLotNoForOtherOut; the handler shows the dialogs it
        // asks for, but its return value alone decides whether GetLotData runs.
        Map<String, String> map = new HashMap<String, String>();
        map.put("LotNO",barCode.getText().toString());
        map.put("workPoint", "01");
        try {
            String str=WebServiceUtil.GetWSReturnInfo("CanOut", map);
            // "2" means an older batch exists and the user is asked to confirm. "3" means
            // first-in-first-out is enforced and a dialog tells the user to scan the oldest batch;
            // the lot is then not taken, as on a failed call. Any other reply shows nothing.
            if(str.equals("2"))
            {
                handler.sendEmptyMessage(92);//不是最早入库的批次，询问是否继续出库
            }
            if(str.equals("3"))
            {
                handler.sendEmptyMessage(93);//该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!
                return false;
            }
        } catch (Exception ex) {
            ErrorMsg=ex.getMessage();
            handler.sendEmptyMessage(99);
            return false;
        }
        return true;
    }
    /**
     * In the rbIn mode it loads the lot, finds its document row and works out how much may go out;
     * in the rbOut mode it takes the scanned barcode's recorded quantities back off the document
     * rows.
     */
    private void GetLotData() {
        if (rbIn.isChecked()) {
            GetLotDataForOtherOut();
            Gson gson = new Gson();
            // Parses the reply that GetLotDataForOtherOut just stored in result into one LotDetail
            // per entry.
            lotDetails = gson.fromJson(result, new TypeToken<ArrayList<LotDetail>>() {}.getType());//转为实体类
            Double currentQty=0.0,PlanQty=0.0,HasQty=0.0;
            //是否找到条码
            boolean isFound = false;
            for (LotDetail item : lotDetails) {
                // Entries without a lot number are skipped and add nothing.
                if (!TextUtils.isEmpty(item.getLotNo()))
                {
                    //匹配物料编码/仓库/项目号/批次
                    for (int i = 0; i < dataList.size(); i++) {
                        ItemLotData data2 = dataList.get(i);
                        if (data2.getInvCode().equals(item.getInvCode()) && data2.getWHCode().equals(item.getWHCode())
                                && data2.getOrderNo().equals(item.getOrderNo()) && data2.getBatch().equals(item.getBatch())) {
                            // The first row that matches on all four of item code, warehouse,
                            // order number and batch becomes the selected row; a lot with no such
                            // row stops the scan with message 3.
                            selectRowIndex = i;
                            HelpUtil.ChangeRowBackgroundColor(smartTable, selectRowIndex);
                            isFound = true;
                            break;
                        }
                    }
                    if (!isFound)
                    {
                        ErrorMsg="条码对应的物料/仓库/项目号/批次与源头单据不符!";
                        handler.sendEmptyMessage(3);
                        return;
                    }

                    // Totals restart for each lot and are summed over every row with the same item
                    // code, order number and batch, with warehouse left out, so the open quantity
                    // covers all such rows.
                    PlanQty = 0.0; HasQty = 0.0; currentQty = 0.0;
                    for (ItemLotData item1:dataList)
                    {
                        if(item1.getInvCode().equals(item.getInvCode())&&
                                item1.getOrderNo().equals(item.getOrderNo())&&
                                item1.getBatch().equals(item.getBatch()))
                        {
                            PlanQty+=Double.parseDouble(item1.getPlanQty());
                            HasQty+= Double.parseDouble(item1.getHasQty());
                            currentQty+= Double.parseDouble(item1.getCurrentQty());
                        }
                    }
                    // CanQty is what the document still needs: for example, plan 100, already
                    // issued 60 and 10 in this session leave 30.
                    Double CanQty=PlanQty-HasQty-currentQty;
                    Double SumOut=0.0;//移库单已完成物料库存总量
                    // SumOut is how much of this lot the session has already assigned in detail
                    // records; the next step takes it off the lot's quantity.
                    if (dataDetailList != null&&dataDetailList.size()>0)//获取条码总量
                    {
                        for (ItemLotDetailData item3:dataDetailList)
                        {
                            if(item3.getLotNo().equals(item.getLotNo()))
                            {
                                SumOut+=Double.parseDouble(item3.getCurrentQty());
                            }
                        }//lot表中对应的条ma数量剩下的条ma数量
                    }
                    item.setLotQty(item.getLotQty() - SumOut);
                    // LotQty is the smaller of the document's open quantity and the lot's
                    // remaining quantity. With CanQty 30 and a lot of 50 with 15 already assigned,
                    // the remainder is 35, so LotQty becomes 30 and message 11 writes it into the
                    // quantity field.
                    LotQty=CanQty>item.getLotQty()?item.getLotQty():CanQty;
                    ErrorMsg=LotQty.toString();
                    handler.sendEmptyMessage(11);
                    // Joined key of item code, warehouse, order number and batch, which
                    // SetMainTableQty compares with each row's own joined fields.
                    InvCode = item.getInvCode() +  item.getWHCode() + item.getOrderNo() + item.getBatch();
                }
            }
            // Message 4 is sent after the loop and unlocks the quantity field and Confirm.
            handler.sendEmptyMessage(4);//光标落到出库数量字段，并获取焦点
        }
        else if(rbOut.isChecked())
        {
            //判断释放了多少物料，然后从本次数更新一下数值
            if(dataDetailList!=null&&dataDetailList.size()>0) {
                // If the first detail has row number "0", this whole branch does nothing.
                if(!dataDetailList.get(0).getVouchRow().equals("0")) {
                    //扫描条码，找到条码对应的行
                    for (int loop2 = dataDetailList.size() - 1; loop2 >= 0; loop2--) {
                        // Walking the list from its end means removing the current entry leaves
                        // the indexes still to visit unchanged.
                        ItemLotDetailData item2 = dataDetailList.get(loop2);
                        if (item2.getLotNo().toUpperCase().equals(barCode.getText().toString().trim().toUpperCase())) {
                            for (ItemLotData item1 : dataList)//更新“本次数量”
                            {
                                if (item2.getInvCode().equals(item1.getInvCode())) {
                                    if (Double.parseDouble(item1.getCurrentQty()) > 0) {
                                        if(item2.getVouchRow().equals(item1.getVouchRow())){
                                            // The detail's quantity is taken back off the first
                                            // row with the same item code and row number whose
                                            // current quantity is positive, and the detail is then
                                            // dropped so the same amount cannot be returned twice.
                                            item1.setCurrentQty("" + (Double.parseDouble(item1.getCurrentQty()) - Double.parseDouble(item2.getCurrentQty())));
                                            //移除当前dataDetailList的行
                                            dataDetailList.remove(dataDetailList.get(loop2));
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            barCode.requestFocus();
        }
    }
    /**
     * On failure result stays as the empty string set before the call, and message 99 reports the
     * error.
     */
    private synchronized void GetLotDataForOtherOut()//根据条码获取该条码的信息
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("BarCode", barCode.getText().toString());
        map.put("WorkPoint", "01");
        try {
            result="";
            result=WebServiceUtil.GetWSReturnInfo("GetLotDataForOtherOut", map);
        } catch (Exception ex) {
            ErrorMsg=ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Spreads SumQTY over the document rows whose joined item, warehouse, order and batch key
     * equals InvCode, filling rows in list order and logging a detail record for each portion.
     */
    private void SetMainTableQty(Double SumQTY)//本次数
    {
        for (int i = 0; i < dataList.size(); i++) {
            ItemLotData data = dataList.get(i);
            String combinestr = data.getInvCode() + data.getWHCode()+data.getOrderNo() +data.getBatch();

            Double currentQty,PlanQty,HasQty;
            PlanQty=Double.parseDouble(data.getPlanQty());
            HasQty=Double.parseDouble(data.getHasQty());
            currentQty=Double.parseDouble(data.getCurrentQty());
            if (combinestr.equals(InvCode)) {
                // A row's open quantity is plan minus issued minus current. When the amount
                // exceeds it, the row is filled up to its plan and the rest carries to the next
                // matching row. With two matching rows open for 5 and 20, entering 12 fills the
                // first with 5, leaving 7, and the second takes the 7.
                if (SumQTY > PlanQty-HasQty-currentQty&&PlanQty-HasQty-currentQty!=0&&SumQTY != 0)//出库数量大于可出库数量，则把整个条码的数量给当前行，剩下的数量到下一行，直到满足调拨数量（剩下的数量下一行可发货）
                {
                    SumQTY = SumQTY - (PlanQty-HasQty-currentQty);
                    data.setCurrentQty(""+(currentQty+(PlanQty-HasQty-currentQty)));

                    //记录行明细，方便删除的时候将本次数-明细数就是剩下的新的本次数
                    ItemLotDetailData detailData = new ItemLotDetailData();
                    detailData.setLotNo(barCode.getText().toString().trim());
                    detailData.setInvCode(data.getInvCode());
                    detailData.setInvName(data.getInvName());
                    detailData.setLotQty(LotQty.toString());
                    detailData.setVouchRow(data.getVouchRow());
                    // The detail records only the portion given to this row, not the whole entered
                    // amount.
                    detailData.setCurrentQty(""+(PlanQty-HasQty-currentQty));
                    detailData.setTransferNo(transferNo.getText().toString().trim());
                    detailData.setOrderNo(data.getOrderNo());
                    detailData.setBatch(data.getBatch());
                    dataDetailList.add(detailData);
                } else if (SumQTY <= PlanQty-HasQty && SumQTY != 0 && (PlanQty-HasQty-currentQty!=0)){
                    data.setCurrentQty(""+(currentQty+SumQTY));
                    //记录行明细，方便删除的时候将本次数-明细数就是剩下的新的本次数
                    ItemLotDetailData detailData = new ItemLotDetailData();
                    detailData.setLotNo(barCode.getText().toString().trim());
                    detailData.setInvCode(data.getInvCode());
                    detailData.setInvName(data.getInvName());
                    detailData.setLotQty(LotQty.toString());
                    detailData.setVouchRow(data.getVouchRow());
                    detailData.setCurrentQty(""+(SumQTY));
                    detailData.setTransferNo(transferNo.getText().toString().trim());
                    detailData.setOrderNo(data.getOrderNo());
                    detailData.setBatch(data.getBatch());
                    dataDetailList.add(detailData);

                    SumQTY = 0.0;
                }
            }
        }
    }
    /**
     * Merges dataList entries that share an item code, compared case-insensitively, and a row
     * number, adding their current quantities into the first entry kept. For example, entries a1
     * on row 1 with 3 and A1 on row 1 with 2 become one entry with 5, and the merged list replaces
     * dataList.
     */
    private void DetailSum()//明细表本次数合计（单据）
    {
        //求和本次发货数（dataList中的本次数量）
        List<ItemLotData> items=new ArrayList<>();
        for (ItemLotData data4 : dataList) {
            if(items.size()>0) {
                boolean isMerged = false;
                for (ItemLotData data : items) {
                    if (data.getInvCode().toUpperCase().equals(data4.getInvCode().toUpperCase())&&data.getVouchRow().equals(data4.getVouchRow()))//有相同的，累加数量
                    {
                        data.setCurrentQty("" + (Double.parseDouble(data.getCurrentQty()) + Double.parseDouble(data4.getCurrentQty())));
                        isMerged = true;
                        break;
                    }
                }
                if (!isMerged) {
                    items.add(data4);
                }
            }
            else
            {
                items.add(data4);
            }
        }
        dataList=items;
    }
    /**
     * Turns the session into comma-separated lists and posts them in one call; reply code "0"
     * means success and leads to clear() through message 2.
     */
    private synchronized void OtherOut() {
        String RowList = "",
                RowQtyList = "",
                BarCodeRowList = "",
                BarCodeList = "",
                BarCodeQtyList = "";
        Double planQty=0.0,hasQty=0.0;
        // Only rows with a positive current quantity are sent. Rows 1, 2 and 3 with current
        // quantities 3, 0 and 4 give the row list "1,3" and the quantity list "3,4", kept in the
        // same order.
        for (ItemLotData data : dataList) {
            planQty+=Double.parseDouble(data.getPlanQty());
            hasQty+=Double.parseDouble(data.getHasQty())+Double.parseDouble(data.getCurrentQty());
            if (Double.parseDouble(data.getCurrentQty()) > 0) {
                if(RowList.equals("")) {
                    RowList += data.getVouchRow();
                    RowQtyList += data.getCurrentQty();
                }
                else
                {
                    RowList += "," + data.getVouchRow();
                    RowQtyList += "," + data.getCurrentQty();
                }
            }
        }
        // The three barcode lists are built in step, so position n in each refers to the same
        // detail record; details on row "0" or without a positive quantity are left out.
        for (ItemLotDetailData data1 : dataDetailList) {
            //直接发货的不用加
            if(!data1.getVouchRow().equals("0")) {
                if (Double.parseDouble(data1.getCurrentQty()) > 0) {
                    if(BarCodeList.equals("")){
                        BarCodeRowList += data1.getVouchRow();
                        BarCodeList += data1.getLotNo();
                        BarCodeQtyList += data1.getCurrentQty();
                    }
                    else
                    {
                        BarCodeRowList += "," + data1.getVouchRow();
                        BarCodeList += "," + data1.getLotNo();
                        BarCodeQtyList += "," + data1.getCurrentQty();
                    }
                }
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("POCode", transferNo.getText().toString().trim());
        map.put("PoRowList", RowList);
        map.put("PoRowQtyList", RowQtyList);
        map.put("BarCodeRowList", BarCodeRowList);
        map.put("BarCodeList", BarCodeList);
        map.put("BarCodeQtyList", BarCodeQtyList);
        map.put("userCode", "demo");
        map.put("userName", "开发者");
        map.put("workPoint", "01");
        map.put("Type", "发");
        try {
            result="";
            result=WebServiceUtil.GetWSReturnInfo("OtherOut", map);
            if(result==null||result.length()==0) return;
            Gson gson = new Gson();
            applicationModel = gson.fromJson(result, ApplicationModel.class);
            // Integer.parseInt throws on a non-numeric code, and the catch below reports that
            // through message 99.
            if (Integer.parseInt(applicationModel.getCode()) == 0) {
                planQty=0.0;hasQty=0.0;Double currentQty=0.0;
                for (ItemLotData item1:dataList)
                {
                    planQty+=Double.parseDouble(item1.getPlanQty());
                    hasQty+=Double.parseDouble(item1.getHasQty());
                    currentQty+=Double.parseDouble(item1.getCurrentQty());
                }
                // Exact Double equality picks the wording: the document counts as complete only
                // when plan equals issued plus current over all rows, and both outcomes send
                // message 2.
                if(planQty == hasQty+currentQty) {
                    ErrorMsg="整单出库成功!";
                    handler.sendEmptyMessage(2);//整单完成
                }
                else
                {
                    ErrorMsg="出库成功!";
                    handler.sendEmptyMessage(2);
                }
            } else {
                //出现异常
                ErrorMsg=applicationModel.getMsg();
                handler.sendEmptyMessage(3);
            }
        } catch (Exception ex) {
            ErrorMsg=ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Resets the screen after a successful post; the setText("") calls start no lookups, because
     * both watchers ignore empty text.
     */
    private void clear() {
        this.transferNo.setText("");
        this.barCode.setText("");
        this.outQty.setText("");
        this.transferNo.requestFocus();
        dataList.clear();
        dataDetailList.clear();
        //刷新数据，清空表格
        ItemLotData shippingItem = new ItemLotData();
        // A single blank row keeps the table showing its columns while empty, and the OK button
        // recognises it by its empty row number.
        shippingItem.setVouchRow("");
        shippingItem.setInvCode("");
        shippingItem.setInvName("");
        shippingItem.setInvStd("");
        shippingItem.setPlanQty("");
        shippingItem.setHasQty("");
        shippingItem.setCurrentQty("");
        shippingItem.setInvUom("");
        shippingItem.setOrderNo("");
        shippingItem.setBatch("");
        shippingItem.setWHCode("");
        dataList.add(shippingItem);
        tableData = new TableData<>("其他出库", dataList, columns);
        smartTable.setTableData(tableData);
    }
    /**
     * The field is initialised while the activity is constructed on the main thread, so this
     * no-argument Handler is bound to the main looper and every case below runs on the UI thread,
     * where worker threads hand over their results.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both lists are emptied before gridBarCode parses the new document, which also
                // discards the detail records of any earlier document.
                case 0://成功获取源头单据数据
                    dataList.clear();
                    dataDetailList.clear();
                    gridBarCode((String) msg.obj);
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE,"源头单据扫描成功!");
                    break;
                case 1:
                    transferNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
                case 2://出库成功
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE,ErrorMsg);
                    break;
                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
                case 4:
                    outQty.setEnabled(true);
                    btnConfirm.setEnabled(true);
                    outQty.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "条码扫描成功!");
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "出库数量记录成功!");
                    break;
                // Here ErrorMsg holds the LotQty text from GetLotData, not an error.
                case 11:
                    outQty.setText(ErrorMsg);
                    break;
                // Message 92 only informs the user; CanOut has already let GetLotData run.
                case 92:
                    MessageBoxOKCancel("该批次不是最早入库的批次,确定用此条码出库吗?");
                    break;
                case 93:
                    //该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!
                    MessageBoxOK("该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!");
                    break;
                case 99:
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
            }
        }

    };
    /**
     * Neither button reverses the scan: OK only closes the dialog, and Cancel only returns focus
     * to the barcode field.
     */
    private void MessageBoxOKCancel(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", null);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                barCode.requestFocus();
            }
        });
        builder.setMessage(message);
        builder.setTitle("先进先出提示");
        builder.show();
    }
    /**
     * Single-button notice for the enforced first-in-first-out case, where CanOut has already
     * refused the lot.
     */
    private void MessageBoxOK(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", null);
        builder.setMessage(message);
        builder.setTitle("先进先出提示");
        builder.show();
    }
}
