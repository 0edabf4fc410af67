/*
 * Runs the two-step transfer-in screen, where the scanned order, target bin and lot barcodes are
 * checked against a web service before the booked quantities are submitted. A scanned order number
 * is checked and its lines are loaded into the main table, and a scanned bin must resolve to the
 * order's destination warehouse. Each scanned lot is then spread over the matching order lines and
 * recorded as per-lot detail entries. Lookups run on new threads inside methods synchronized on
 * the activity, so they share the result field one at a time and report back through handler
 * message codes. The handler performs every view update, and the barcode watcher refuses a scan
 * until a bin has been entered.
 */
package com.melnefen.icspda.activity;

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

/**
 * 两步调入
 */
public class INVTransInActivity extends AppCompatActivity {
    private EditText transferNo; //调拨单号
    private EditText toBin; //目标库位
    private EditText barCode; //条码
    private RadioButton rbIn;
    private RadioButton rbOut;
    private Button btnDel;
    private Button btnOk;
    private TextView tvMsg;
    private SmartTable smartTable;
    private List<Column> columns;
    private TableData<ItemLotData> tableData;
    /**
     * Holds 999 when no row is selected; the delete button acts only when this differs from 999
     * and resets it to 999 after removing.
     */
    private int selectRowIndex = 999;
    /**
     * Item code of the single-tapped row; the delete button removes every order line and detail
     * entry with this code.
     */
    private String selectRowInvCode = "";
    /**
     * Response buffer of the web service calls, which run one at a time. GetLotData parses the
     * reply its caller left here; the order lines reach gridBarCode in message 0.
     */
    private String result;
    /**
     * Lots parsed from the latest CheckLotnoForTransIn reply; GetLotData walks them one by one.
     */
    private List<LotDetail> lotDetails;
    /**
     * Order lines behind the main table. Quantities are strings parsed with Double.parseDouble at
     * each use, so a non-numeric value throws wherever it is read.
     */
    private List<ItemLotData> dataList;
    /**
     * Per-lot booking entries. DetailSum assigns a new list to this field, so code must re-read
     * the field rather than hold an older reference.
     */
    private List<ItemLotDetailData> dataDetailList;
    private ApplicationModel applicationModel;
    /**
     * Written by worker threads just before they post a handler code; the handler shows it for
     * codes 1, 2, 3, 6 and 99.
     */
    private String ErrorMsg = "";
    /**
     * Destination warehouse copied from the loaded order; it stays null until an order loads, and
     * CheckStackCode compares the bin's warehouse against it.
     */
    private String WhCode;
    /**
     * Quantity of the lot being booked; SetMainTableQty lowers it as it fills lines and sets it to
     * zero once the lot is fully placed.
     */
    private Double LotQty;
    /**
     * Item code of the lot being booked; SetMainTableQty only touches order lines with this code.
     */
    private String InvCode;
    private SmartTable smartDetailTable;
    //双击检测
    private long[] mHits = new long[2];

    private Double limitQty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invtransin);
        // The layout must be inflated before bindView looks up its views.
        bindView();
    }


    private void bindView() {
        //标题
        setTitle("两步调入");
        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        transferNo = findViewById(R.id.et_transferNo);
        toBin = findViewById(R.id.et_toBin);
        barCode = findViewById(R.id.et_barcode);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        rbIn = findViewById(R.id.rbIn);
        rbOut = findViewById(R.id.rbOut);
        //去掉小键盘
        HelpUtil.disableShowSoftInput(transferNo);
        HelpUtil.disableShowSoftInput(toBin);
        HelpUtil.disableShowSoftInput(barCode);

        // The lists exist before any order loads, so the barcode watcher and the buttons can
        // iterate them without a null check.
        dataList = new ArrayList<>();
        dataDetailList = new ArrayList<>();

        transferNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each non-empty change starts a new thread; CheckTransferNoOut is synchronized,
                // so these lookups run one after another instead of overlapping.
                if (s.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //检查调拨单号
                            CheckTransferNoOut();
                        }
                    }).start();
                }
            }
        });
        toBin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field fires this watcher with empty text, which starts no lookup.
                if (s.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            //检查库位
                            CheckStackCode();
                        }
                    }).start();
                }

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
                if (s.toString().length() > 0) {
                    // A lot cannot be booked without a bin, because SetMainTableQty copies the bin
                    // text into each detail entry; code 2 returns focus to the bin field.
                    if (TextUtils.isEmpty(toBin.getText().toString().trim())) {
                        ErrorMsg = "请先扫描目标库位!";
                        handler.sendEmptyMessage(2);
                        return;
                    }
                    //条码重复性检查
                    if (rbIn.isChecked()) {
                        // This first duplicate check compares the typed text; GetLotData checks
                        // again using the lot number from the server reply.
                        for (ItemLotDetailData item : dataDetailList) {
                            if (item.getLotNo().equalsIgnoreCase(barCode.getText().toString().trim())) {
                                ErrorMsg = "请勿扫描重复条码!";
                                handler.sendEmptyMessage(3);
                                return;
                            }
                        }
                    }
                    // The barcode lookup runs off the UI thread, since Android forbids network
                    // calls on the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForTransIn();
                        }
                    }).start();
                }
            }
        });
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    //移除表格中所选择的一行
                    if (tableData != null && selectRowIndex != 999 && !TextUtils.isEmpty(selectRowInvCode)) {
                        //移除该物料所有条码
                        //循环表格
                        for (Iterator<ItemLotData> iterator = dataList.iterator(); iterator.hasNext(); ) {
                            if (iterator.next().getInvCode().equals(selectRowInvCode)) {
                                // Removing through the iterator avoids the
                                // ConcurrentModificationException that a remove inside a for-each
                                // loop would throw. Every line with the selected item code goes,
                                // not only the tapped row.
                                iterator.remove();
                            }
                        }
                        //刷新表格
                        tableData = new TableData<>("两步调入", dataList, columns);
                        smartTable.setTableData(tableData);
                        //循环条码明细
                        for (Iterator<ItemLotDetailData> iterator = dataDetailList.iterator(); iterator.hasNext(); ) {
                            if (iterator.next().getInvCode().equals(selectRowInvCode)) {
                                // Detail entries for the removed item are dropped too, so a later
                                // submit sends no lots for lines that are gone.
                                iterator.remove();
                            }
                        }
                        HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料编码:" + selectRowInvCode + ",移除成功!");
                        // Clearing the selection means a second press reports that nothing is
                        // scanned instead of removing again.
                        selectRowInvCode = "";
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
                // An empty line list means no order has loaded, so there is nothing to submit.
                if (dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Submission also runs off the UI thread; its outcome comes back as code 6
                        // on success and code 3 or 99 on failure.
                        WareHouseTransIn();
                    }
                }).start();
            }
        });
    }

    /**
     * Synchronized on the activity, like the other lookup methods, so concurrent watcher threads
     * cannot overwrite each other's reply in result.
     */
    public synchronized void CheckTransferNoOut() {
        Map<String, String> properties = new HashMap<>();
        properties.put("TransferNo", transferNo.getText().toString());
        properties.put("WorkPointCode", "01");
        try {
            // Cleared first, so that if the call throws, result holds no reply left over from an
            // earlier call.
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckTransferNoOut", properties);
            // A null or empty reply posts no message, so the screen stays unchanged.
            if (result != null && result.length() != 0) {
                applicationModel = new Gson().fromJson(result, ApplicationModel.class);
                // Code "0" accepts the order; any other code shows the server's message through
                // code 1, which puts focus back on the order field.
                if (applicationModel.getCode().equals("0")) {
                    // GetTransferDataIn leaves the order lines in result, and message 0 carries
                    // them to gridBarCode on the UI thread. An empty reply (a failed fetch has
                    // shown its error) sends nothing.
                    GetTransferDataIn();
                    if (result == null || result.length() == 0) {
                        return;
                    }
                    handler.obtainMessage(0, result).sendToTarget();

                } else {
                    //出错  单据状态不符合要求
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(1);
                }
            }
        } catch (Exception e) {
            // Code 99 only shows the text and leaves focus where it is.
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    private void GetTransferDataIn() {
        Map<String, String> properties = new HashMap<>();
        properties.put("TransferNo", transferNo.getText().toString());
        properties.put("workPoint", "01");
        try {
            // On an exception the field stays empty, and CheckTransferNoOut then posts nothing
            // after this has posted code 99.
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetTransferDataIn", properties);
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Runs on the UI thread through message 0, after the handler has cleared both lists; it
     * replaces dataList with the parsed lines and rebuilds the table.
     */
    private void gridBarCode(String result) {
        dataList = new Gson().fromJson(result, new TypeToken<ArrayList<ItemLotData>>() {
        }.getType());
        // The destination warehouse is taken from the last parsed line, and CheckStackCode later
        // compares every scanned bin against this one value.
        WhCode = dataList.get(dataList.size() - 1).getToWHCode();
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());
        columns = new ArrayList<>();
        // The second argument names the ItemLotData field whose value fills the column.
        columns.add(new Column("序号", "TransferLine"));
        columns.add(new Column("源仓库", "FromWHCode"));
        columns.add(new Column("目标仓库", "ToWHCode"));
        columns.add(new Column("物料编码", "InvCode"));
        columns.add(new Column("物料名称", "InvName"));
        columns.add(new Column("规格型号", "InvStd"));
        columns.add(new Column("计划数量", "PlanQty"));
        columns.add(new Column("已发数量", "HasQty"));
        columns.add(new Column("本次数量", "CurrentQty"));
        columns.add(new Column("单位", "InvUom"));

        tableData = new TableData<>("两步调入", dataList, columns);
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<ItemLotData>() {
            @Override
            public void onClick(Column column, ItemLotData o, int col, int row) {
                // The tap times shift left and the newest goes last. With taps at 1000 and 1300 ms
                // the older one is 1000, which is at least 1300 − 500 = 800, so the detail dialog
                // opens. Taps at 1000 and 1700 fall under 1200, so the tap selects the row
                // instead.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                    showSMTableDialog(o.getInvCode(), o.getTransferLine());
                } else {
                    //整行变背景色
                    HelpUtil.ChangeRowBackgroundColor(smartTable, row);
                    smartTable.invalidate();//更新表格
                    // A single tap records the row and its item code for the delete button, and
                    // the row is highlighted.
                    selectRowIndex = row;
                    selectRowInvCode = o.getInvCode();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + row + "行,物料编码为:" + o.getInvCode());
                }
            }
        });
        smartTable.setTableData(tableData);
    }

    /**
     * The bin lookup returns the bin's warehouse in Data. A match with WhCode posts code 5, which
     * moves focus to the barcode field; a mismatch, or any non-zero code, posts code 2 with fixed
     * text.
     */
    private synchronized void CheckStackCode() {
        Map<String, String> properties = new HashMap<>();
        properties.put("StackCode", toBin.getText().toString());
        properties.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckStackCode", properties);
            if (result != null && result.length() != 0) {
                applicationModel = new Gson().fromJson(result, ApplicationModel.class);
                if (applicationModel.getCode().equals("0")) {
                    if (!applicationModel.getData().equals(WhCode)) {
                        ErrorMsg = "目标库位与源头单据不符，请确认后重新扫描!";
                        handler.sendEmptyMessage(2);
                    } else {
                        handler.sendEmptyMessage(5);
                    }
                } else {
                    //出错
                    ErrorMsg = "库位条码不存在!";
                    handler.sendEmptyMessage(2);
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * rowNo is the transfer line number, not the table row index; only detail entries with both
     * that line and that item code are shown.
     */
    private void showSMTableDialog(String invCode, String rowNo) {
        List<ItemLotDetailData> list = new ArrayList<>();
        for (ItemLotDetailData item : dataDetailList) {
            if (item.getTransferLine().equals(rowNo) && item.getInvCode().equals(invCode)) {
                list.add(item);
            }
        }
        // A fresh detail table is inflated for each dialog, and smartDetailTable always points at
        // the latest one.
        View view = View.inflate(INVTransInActivity.this, R.layout.detialinfo, null);
        smartDetailTable = view.findViewById(R.id.detailTable);
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        smartDetailTable.setData(list);
        new BaseDialog.Builder(INVTransInActivity.this)
                .setFillWidth(true)
                .setContentView(view)
                .create()
                .show();
    }

    /**
     * A reply equal to the literal "[{}]" means an unknown barcode. Any other text, including an
     * empty reply, goes on to GetLotData, which parses it from result.
     */
    private synchronized void CheckLotNoForTransIn() {
        Map<String, String> properties = new HashMap<>();
        properties.put("TransNO", transferNo.getText().toString().trim());
        properties.put("BarCode", barCode.getText().toString().trim());
        properties.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForTransIn", properties);
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在!";
                handler.sendEmptyMessage(3);
            } else {
                GetLotData();
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * In-mode books each lot in the reply. Out-mode ignores the reply's contents and removes the
     * typed barcode from the detail entries, handing its quantity back to the order line.
     */
    private void GetLotData() {
        lotDetails = new Gson().fromJson(result, new TypeToken<ArrayList<LotDetail>>() {
        }.getType());
        if (rbIn.isChecked()) {
            //表头数量设置
            for (LotDetail item : lotDetails) {
                //检测货品与应该的品是否相符
                Double pQty = 0.0;
                // The totals restart for each lot, so they cover only the lines matching that lot.
                Double cQty = 0.0;
                Double hQty = 0.0;
                boolean isExist = false;
                //判断仓库及物料编码
                for (int i = 0; i < dataList.size(); i++) {
                    ItemLotData data = dataList.get(i);
                    // A lot matches the order lines with the same source warehouse and item code.
                    // Their quantities add up, since SetMainTableQty spreads the lot over them.
                    if (data.getFromWHCode().equals(item.getWHCode()) && data.getInvCode().equals(item.getInvCode())) {
                        isExist = true;
                        //计算物料已调数量
                        pQty += Double.parseDouble(data.getPlanQty());//计划数量
                        cQty += Double.parseDouble(data.getCurrentQty());//本次处理数量
                        hQty += Double.parseDouble(data.getHasQty());//已发数量
                        // Remembers the last matched row so it stays highlighted after the table
                        // refreshes.
                        selectRowIndex = i;
                        //刷新页面时依据此下标把行设置背景色
                        HelpUtil.ChangeRowBackgroundColor(smartTable, selectRowIndex);
                    }
                }
                // With no line matching both source warehouse and item code, the lot is refused
                // and no later lot in the reply is processed.
                if (!isExist) {
                    ErrorMsg = "条码对应仓库及物料与源头单据不符!";
                    handler.sendEmptyMessage(3);
                    return;
                }
                // These fields pass the lot to SetMainTableQty, which reads them instead of taking
                // parameters.
                LotQty = item.getLotQty();
                InvCode = item.getInvCode();
                // Rejects a lot that would push the lines past their plan. For example, plan 100,
                // has 30, current 50 and a lot of 30 give 110 > 100, so the lot is refused.
                if (pQty < cQty + hQty + LotQty) {
                    ErrorMsg = "扫描的条码数量超出了剩余计划数量，请确认后重新扫描";
                    handler.sendEmptyMessage(3);
                    return;
                }
                //详细表中校验条码明细重复性
                for (ItemLotDetailData tmp : dataDetailList) {
                    // This duplicate check compares case-insensitively by upper-casing both lot
                    // numbers.
                    if (tmp.getLotNo().toUpperCase().equals(item.getLotNo().toUpperCase())) {
                        ErrorMsg = "请勿扫描重复条码!";
                        handler.sendEmptyMessage(3);
                        return;
                    }
                }
                // The order matters: SetMainTableQty appends to dataDetailList, and only
                // afterwards does DetailSum merge and replace that list.
                SetMainTableQty();//设置表头本次数量
                DetailSum();
                // Code 5 is posted once per booked lot; if a later lot in the same reply is
                // refused, the earlier ones stay booked.
                handler.sendEmptyMessage(5);
            }
        } else if (rbOut.isChecked()) {
            //删除操作
            if (dataDetailList != null && dataDetailList.size() > 0 && !dataDetailList.get(0).getTransferLine().equals("0")) {
                //逆向遍历条码明细
                for (int i = dataDetailList.size() - 1; i >= 0; i--) {
                    // The walk runs backwards, so remove(i) does not shift the entries that are
                    // still to be visited.
                    ItemLotDetailData tmpDetail = dataDetailList.get(i);
                    if (tmpDetail.getLotNo().toUpperCase().equals(barCode.getText().toString().toUpperCase())) {
                        //找到条码对应的物料
                        for (ItemLotData tmp : dataList) {
                            // The quantity goes back to the line with the same item code and
                            // transfer line, provided its current quantity is positive.
                            if (tmpDetail.getInvCode().equals(tmp.getInvCode())) {
                                if (Double.parseDouble(tmp.getCurrentQty()) > 0) {
                                    //找到相同行 主表退料
                                    if (tmp.getTransferLine().equals(tmpDetail.getTransferLine())) {
                                        // For a line at 50 and a detail entry of 20, the line's
                                        // CurrentQty becomes the string "30.0". The break ends
                                        // only the search over order lines.
                                        tmp.setCurrentQty("" + (Double.parseDouble(tmp.getCurrentQty()) - Double.parseDouble(tmpDetail.getCurrentQty())));
                                        dataDetailList.remove(i);//明细移除一个条码
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Code 12 is posted whether or not a matching entry was found, and it only moves focus
            // to the barcode field.
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * Worker threads only post codes here, and all view changes run on the UI thread. ErrorMsg is
     * set before sending and carries the text. Codes: 0 order loaded (its lines in msg.obj), 1
     * order error, 2 bin error, 3 barcode error, 5 quantity booked, 6 submitted, 12 focus back to
     * barcode, 99 exception.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Loading an order drops every lot booked against the previous one before
                    // gridBarCode installs the new lines.
                    dataList.clear();
                    dataDetailList.clear();
                    gridBarCode((String) msg.obj);
                    toBin.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "源头单据扫描成功!");
                    break;
                case 1:
                    //错误提示
                    transferNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 2:
                    toBin.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "调拨数量记录成功!");
                    break;
                case 6:
                    // clear() empties the fields and lists, and then the success text set before
                    // code 6 is shown.
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;
                case 12:
                    barCode.requestFocus();
                    break;
                case 99:
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
            }
        }
    };


    //设置表头本次数量
    private void SetMainTableQty() {
        // The lines are walked in table order, and each line with the lot's item code takes as
        // much of the lot as it has room for. For a 30-unit lot, a line with plan 20, has 0 and
        // current 0 takes 20, which leaves 10. A second line with plan 50 then takes the remaining
        // 10, and LotQty becomes 0.
        for (int i = 0; i < dataList.size(); i++) {
            ItemLotData data = dataList.get(i);
            String invCode = data.getInvCode();
            Double pQty = Double.parseDouble(data.getPlanQty());//计划数量
            Double hQty = Double.parseDouble(data.getHasQty());//已发数量
            Double cQty = Double.parseDouble(data.getCurrentQty());//本次处理数量
            if (invCode.equals(InvCode)) {
                //条码数量大于剩余计划数量时
                if (LotQty > pQty - hQty - cQty && pQty - hQty - cQty != 0 && LotQty != 0) {
                    //找剩余的配单数量
                    LotQty -= (pQty - hQty - cQty);
                    // The current quantity becomes plan minus has, so the line is full after this
                    // step.
                    data.setCurrentQty("" + (cQty + (pQty - hQty - cQty)));
                    ItemLotDetailData itemQ = new ItemLotDetailData();
                    itemQ.setLotNo(barCode.getText().toString().trim());
                    itemQ.setInvCode(data.getInvCode());
                    itemQ.setInvName(data.getInvName());
                    itemQ.setLotQty(LotQty.toString());
                    itemQ.setTransferLine(data.getTransferLine());
                    // The detail entry records the amount placed on this line, which is the room
                    // the line had before the step.
                    itemQ.setCurrentQty("" + (pQty - hQty - cQty));
                    itemQ.setStockCode(toBin.getText().toString().trim());
                    itemQ.setTransferNo(transferNo.getText().toString().trim());
                    dataDetailList.add(itemQ);

                } else {
                    // Otherwise the whole rest of the lot is placed here when it fits under plan
                    // minus has and the line still has room.
                    if (LotQty <= pQty - hQty && LotQty != 0 && pQty - hQty - cQty != 0) {
                        data.setCurrentQty("" + (cQty + LotQty));
                        ItemLotDetailData itemQ = new ItemLotDetailData();
                        itemQ.setLotNo(barCode.getText().toString().trim());
                        itemQ.setInvCode(data.getInvCode());
                        itemQ.setInvName(data.getInvName());
                        itemQ.setLotQty(LotQty.toString());
                        itemQ.setTransferLine(data.getTransferLine());
                        itemQ.setCurrentQty("" + LotQty);
                        itemQ.setStockCode(toBin.getText().toString().trim());
                        itemQ.setTransferNo(transferNo.getText().toString().trim());
                        dataDetailList.add(itemQ);
                        // Zeroing the lot stops later lines with the same item from taking
                        // anything more.
                        LotQty = 0.0;
                    }
                }
            }
        }
    }


    /**
     * Collapses details that share an item code (case-insensitive), a transfer line and a lot
     * number into the first such entry, whose CurrentQty becomes the sum, so each lot keeps an
     * entry of its own. The list is replaced, not edited in place.
     */
    private void DetailSum() {
        List<ItemLotDetailData> tempList = new ArrayList<ItemLotDetailData>();
        for (ItemLotDetailData item : dataDetailList) {
            if (tempList.size() > 0) {
                //同物料同行号同条码的明细合并数量
                boolean merged = false;
                // Entries in tempList never share a key, because a matching item is merged instead
                // of added, so at most one entry takes the quantity.
                for (ItemLotDetailData item2 : tempList) {
                    if (item2.getInvCode().toUpperCase().equals(item.getInvCode().toUpperCase()) && item2.getTransferLine().equals(item.getTransferLine())
                            && item2.getLotNo().equalsIgnoreCase(item.getLotNo())) {
                        double qty = Double.parseDouble(item2.getCurrentQty()) + Double.parseDouble(item.getCurrentQty());
                        item2.setCurrentQty("" + qty);
                        merged = true;
                    }
                }
                if (!merged) {
                    tempList.add(item);
                }
            } else {
                tempList.add(item);
            }
        }
        // The field now refers to the merged list; earlier references still see the unmerged
        // entries.
        dataDetailList = tempList;
    }

    /**
     * Submission needs the whole order covered. Plan 100 against has 30 and current 60 gives 90,
     * which is below 100, so the submit is refused with code 3.
     */
    private synchronized void WareHouseTransIn() {
        //检查表头数量 是否相符
        Double pQty = 0.0;
        Double cQty = 0.0;
        for (ItemLotData item : dataList) {
            pQty += Double.parseDouble(item.getPlanQty());
            cQty += Double.parseDouble(item.getHasQty()) + Double.parseDouble(item.getCurrentQty());
        }
        if (pQty > cQty) {
            ErrorMsg = "该单据尚有条码未扫入，请补全后再提交!";
            handler.sendEmptyMessage(3);
            return;
        }
        String pORowList = "";//行号
        String pOQtyList = "";//入库数量
        // Only lines with a positive current quantity are sent. The row and quantity lists grow
        // together, so position k in each refers to the same line.
        for (ItemLotData item : dataList) {
            if (Double.parseDouble(item.getCurrentQty()) > 0) {
                if (pORowList.equals("")) {
                    pORowList += item.getTransferLine();
                    pOQtyList += Double.parseDouble(item.getCurrentQty());
                } else {
                    pORowList += "," + item.getTransferLine();
                    pOQtyList += "," + Double.parseDouble(item.getCurrentQty());
                }
            }
        }

        String barCodeRow = "";//行号
        String barCodeList = "";//条码List
        String barCodeQty = "";//条码对应的数量
        String binCodeList = "";//库位List

        for (ItemLotDetailData item : dataDetailList) {
            // Entries on transfer line "0" or with no positive quantity are skipped. The four lot
            // lists are built in step, so index k in each describes the same lot.
            if (!item.getTransferLine().equals("0") && Double.parseDouble(item.getCurrentQty()) > 0) {
                if (barCodeList.equals("")) {
                    barCodeRow += item.getTransferLine();
                    barCodeList += item.getLotNo();
                    // The quantity passes through Double.parseDouble before it is appended, so it
                    // is sent in Java's double format, such as "20.0".
                    barCodeQty += Double.parseDouble(item.getCurrentQty());
                    binCodeList += item.getStockCode();
                } else {
                    barCodeRow += "," + item.getTransferLine();
                    barCodeList += "," + item.getLotNo();
                    barCodeQty += "," + Double.parseDouble(item.getCurrentQty());
                    binCodeList += "," + item.getStockCode();
                }
            }
        }

        Map<String, String> properties = new HashMap<>();
        properties.put("POCode", transferNo.getText().toString().trim());
        properties.put("PORowList", pORowList);
        properties.put("POQtyList", pOQtyList);
        properties.put("BarCodeRowList", barCodeRow);
        properties.put("BarCodeList", barCodeList);
        properties.put("BarCodeQtyList", barCodeQty);
        properties.put("BinCodeList", binCodeList);
        properties.put("userCode", "demo");
        properties.put("userName", "开发者");
        properties.put("workPoint", "01");
        properties.put("Type", "调拨");

        try {
            result = "";
            // Cleared first so that an exception leaves no earlier reply behind; a null or empty
            // reply posts no message.
            result = WebServiceUtil.GetWSReturnInfo("WareHouseTransIn", properties);
            if (result != null && result.length() != 0) {
                applicationModel = new Gson().fromJson(result, ApplicationModel.class);
                // Only code "0" counts as success and leads, through code 6, to clearing the
                // screen; any other code shows the server's message with focus on the barcode
                // field.
                if (applicationModel.getCode().equals("0")) {
                    ErrorMsg = "调拨成功!";
                    handler.sendEmptyMessage(6);
                } else {
                    //出错
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    private void clear() {
        //初始化界面及变量
        transferNo.setText("");
        toBin.setText("");
        barCode.setText("");
        transferNo.requestFocus();
        dataList.clear();
        dataDetailList.clear();
        ItemLotData itemLotData = new ItemLotData();
        itemLotData.setTransferLine("");
        itemLotData.setFromWHCode("");
        itemLotData.setToWHCode("");
        itemLotData.setInvCode("");
        itemLotData.setInvName("");
        itemLotData.setInvStd("");
        itemLotData.setCurrentQty("");
        itemLotData.setPlanQty("");
        itemLotData.setHasQty("");
        itemLotData.setInvUom("");
        // The table is given one row whose fields are all empty strings instead of an empty list.
        tableData = new TableData<>("两步调入", Collections.singletonList(itemLotData), columns);
        smartTable.setTableData(tableData);
    }

}
