/*
 * Runs a purchase-return screen: the user scans a source order code, then scans lot barcodes and
 * enters how much of each to return against the order's rows, and finally submits everything to a
 * web service. Each scan starts a worker thread, and that thread calls the web service through
 * WebServiceUtil: CheckPOCode, then isexsistForPOStockReturn, then GetPOReturnData for the order,
 * and CheckLotnoForReturn for a barcode. Worker threads report back only through handler message
 * codes, so every widget change runs on the main thread. The fields result, ErrorMsg, LotQty and
 * the four lot keys carry values from the worker threads to the handler and the buttons. Header
 * rows live in dataList and lot detail rows in dataDetailList, and the confirm, delete and submit
 * buttons read and change both lists.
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
import com.melnefen.icspda.R;
import com.melnefen.icspda.entity.ApplicationModel;
import com.melnefen.icspda.entity.LotDetail;
import com.melnefen.icspda.entity.PoStockReturnData;
import com.melnefen.icspda.entity.PoStockReturnDetailData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.BaseDialog;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class POStockReturnActivity extends AppCompatActivity {
    private TextView tvMsg;
    private SmartTable smartTable,smartDetailTable;
    private EditText pocode, barCode,qty;
    private Button btnConfirm, btnDel, btnOk;
    private List<Column> columns;
    /**
     * Array parsed from the GetPOReturnData reply; gridBarCode copies its elements into dataList.
     */
    private PoStockReturnData[] poData;
    private LotDetail[] lotDetails;
    /**
     * Header rows shown in smartTable; selectRowIndex and the row click index are positions in
     * this list.
     */
    private List<PoStockReturnData> dataList;
    /**
     * Detail rows of two kinds: marker rows with PORow "0" and CurrentQty "0.00", added once per
     * scanned lot, and quantity rows that SetMainTableQty adds against real header rows. Only
     * quantity rows are submitted.
     */
    private List<PoStockReturnDetailData> dataDetailList;
    private TableData<PoStockReturnData> tableData;
    /**
     * Shared by every web call; IsExistForPOStockReturn reads it after GetPOReturnData to learn
     * whether the header fetch worked.
     */
    private String result; //接口返回结果
    private String isExist; //退货单是否已出库
    private RadioButton rbIn,rbOut;

    private ApplicationModel applicationModel;

    /**
     * 999 means no row is selected; the delete button refuses to act while it holds this value.
     */
    private int selectRowIndex = 999;
    private String selectRowInvCode = "";

    /**
     * Text handed from worker threads to the handler. For message 11 it holds a quantity to put in
     * the qty field, not an error.
     */
    private String ErrorMsg = "";

    /**
     * Upper limit for the next confirm, set by a barcode scan to the smaller of the order's open
     * quantity and the lot's unentered quantity.
     */
    private Double LotQty;
    /**
     * InvCode, PNo, Batch and WhCode hold the key of the last scanned lot; SetMainTableQty fills
     * only header rows that match all four.
     */
    private String InvCode;
    private String PNo;
    private String Batch;
    private String WhCode;

    /**
     * Times of the last two row clicks, in uptime milliseconds, used to tell a double click from a
     * single click.
     */
    private long[] mHits = new long[2];//双击事件

    /**
     * Created during activity construction, so it is bound to the main thread's looper and every
     * case below runs there, whichever worker thread sent the message.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 0 order loaded, 2 order already returned, 3 scan or submit error, 4 barcode
            // accepted, 5 quantity recorded, 6 submit succeeded, 11 show a quantity, 99 exception.
            // CheckPOCode forwards the server's own code, so 1 shows the server message and any
            // unlisted code falls to default and changes nothing.
            switch (msg.what) {
                case 0:
                    // Both lists are emptied before gridBarCode appends the new order, so scanning
                    // another order replaces the old rows and discards their details.
                    dataList.clear();
                    dataDetailList.clear();
                    gridBarCode();
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "源头单据扫描成功!");
                    break;
                case 1:
                    pocode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, applicationModel.getMsg());
                    break;
                case 2:
                    pocode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "该采购退货单已扫码出库，不能重复扫描!");
                    break;
                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 4:
                    // The qty field and confirm button are disabled whenever barCode gains focus,
                    // so a quantity can be confirmed only after this successful-scan message.
                    qty.setEnabled(true);
                    btnConfirm.setEnabled(true);
                    qty.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "条码扫描成功!");
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "退货数量记录成功!");
                    break;
                case 6:
                    // clear empties both fields and lists first, then the success text from
                    // StorageReturn is shown.
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;
                // Sent twice in one scan: first with the lot's full quantity, then with the
                // computed limit LotQty, which replaces it.
                case 11: //显示可退数量
                    qty.setText(ErrorMsg);
                    break;
                case 99:
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_postockreturn);
        // All view lookups, lists and listeners are set up here before any input can arrive.
        bindView();
    }

    private void bindView() {
        setTitle("采购退货");
        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        pocode = findViewById(R.id.et_pocode);
        barCode = findViewById(R.id.et_barcode);
        qty=findViewById(R.id.et_qty);
        btnConfirm = findViewById(R.id.btn_confirm);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        rbIn=findViewById(R.id.rbIn);
        rbOut=findViewById(R.id.rbOut);
        HelpUtil.disableShowSoftInput(pocode);
        HelpUtil.disableShowSoftInput(barCode);

        // The lists are created before the listeners, because handler cases and button clicks use
        // them without a null check.
        dataList = new ArrayList<>();
        dataDetailList = new ArrayList<>();

        // 扫描源头单据
        pocode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each non-empty change starts its own lookup thread.
                // When clear sets the text to "", the length check stops a call.
                if (s.toString().length() > 0) {
                    // The web call must not run on the main thread; the result comes back through
                    // handler messages.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckPOCode(); //验证源头单据是否正确,同时采购退货单据存在且未出库
                        }
                    }).start();
                }
            }
        });

        // 扫描条码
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
                    // Same pattern as the order field: one thread per non-empty change, with the
                    // outcome sent back as a handler message.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForReturn(); //验证条码是否正确,条码是否存在,条码(物料，项目号，批次)是否在PO退货单快照(表头),条码(物料，项目号，批次)是否扫描过(表体)
                        }
                    }).start();
                }
            }
        });

        // 更改焦点
        barCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Locks quantity entry each time the barcode field is focused, for example after
                // message 3 or 5, until message 4 unlocks it.
                if(hasFocus) {
                    qty.setEnabled(false);
                    btnConfirm.setEnabled(false);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Will hold the total already recorded for this lot across detail rows.
                Double iQty=0.00;
                if(qty.getText().toString().trim().equals("")){
                    HelpUtil.SetMsg(tvMsg,Color.RED,"请输入退货数量");
                    return;
                }

                // Only in the add mode is the quantity checked and recorded; in the other mode the
                // click just posts message 5.
                if(rbIn.isChecked()) {
                    // parseDouble throws on text that is not a number.
                    if(Double.parseDouble(qty.getText().toString().trim()) > LotQty) {
                        HelpUtil.SetMsg(tvMsg,Color.RED,"退货数量不能大于条码数量");
                        return;
                    }

                    //判断当前条码累计录入总和是否大于条码数量
                    //已扫描
                    for (PoStockReturnDetailData scanData : dataDetailList) {
                        if (scanData.getLOTNO().toUpperCase().equals(barCode.getText().toString().toUpperCase())) {
                            Double cQty = Double.parseDouble(scanData.getCurrentQty());
                            iQty += cQty;
                        }
                    }

                    if ((iQty + Double.parseDouble(qty.getText().toString().trim())) > LotQty) {
                        HelpUtil.SetMsg(tvMsg, Color.RED, "当前条码出库总和已经超出库存总和，请确认后重新扫描");
                        return;
                    }
                    //END
                    SetMainTableQty(Double.parseDouble(qty.getText().toString().trim()),InvCode);
                    // Merges the quantity rows just added with earlier rows for the same item,
                    // PORow and lot.
                    DetailSum();
                }
                // Refocusing barCode fires its focus listener, which locks qty and confirm again.
                handler.sendEmptyMessage(5);
            }
        });

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // tableData is null until an order has been loaded; the selection needs both
                    // an index and an item code.
                    if (tableData == null || selectRowIndex == 999 || selectRowInvCode.equals("")) {
                        HelpUtil.SetMsg(tvMsg,Color.RED,"尚未扫入任何条码!");
                    } else {
                        // Removes by position, so selectRowIndex must still point at the same row
                        // in dataList.
                        dataList.remove(selectRowIndex);//移除选中的行

                        //移除选中行对应物料编号的Detail中所有行,可能删除多行,所以用迭代器来处理
                        Iterator<PoStockReturnDetailData> detailIterator = dataDetailList.iterator();
                        while (detailIterator.hasNext()) {
                            if (detailIterator.next().getINVCODE().equals(selectRowInvCode)) {
                                detailIterator.remove();
                            }
                        }

                        tableData = new TableData<>("采购退货", dataList, columns);
                        smartTable.setTableData(tableData);
                        HelpUtil.SetMsg(tvMsg,Color.BLUE,"物料编码:" + selectRowInvCode + ",移除成功!");

                        // Resetting the selection makes a second press without a new row click
                        // report that nothing is selected.
                        selectRowInvCode = "";
                        selectRowIndex = 999;
                    }
                }catch (Exception e){
                    HelpUtil.SetMsg(tvMsg,Color.RED,e.getMessage());
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After a successful submit, clear leaves dataList empty, so this check asks for a
                // fresh scan.
                if (dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg,Color.RED,"请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }

                // Submission is a web call, so it runs on a worker thread and reports through the
                // handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StorageReturn();
                    }
                }).start();
            }
        });
    }

    //region 验证源头单据是否正确,采购退货单是否存在且未出库
    private void CheckPOCode() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("POCode", pocode.getText().toString());
        hashMap.put("WorkPointCode", "01");

        try {
            // Cleared first so that, if the call throws, result does not keep an earlier reply.
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckPOCode", hashMap);

            // A null or empty reply ends the check with no message, so the screen does not change.
            if (result == null || result.length() == 0) {
                return;
            } else {
                Gson g = new Gson();
                applicationModel = g.fromJson(result, ApplicationModel.class);
                // A code that is not an integer throws NumberFormatException, which ends in
                // message 99.
                int flag = Integer.parseInt(applicationModel.getCode());
                if (flag == 0) {
                    //如果源头单据没有问题,则判断采购退货单是否存在且是否已出库
                    IsExistForPOStockReturn();
                } else {
                    // The server code itself becomes the handler message code.
                    handler.sendEmptyMessage(flag);
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //判断PO退货单是否存在且已出库
    private void IsExistForPOStockReturn() {
        Map<String, String> hashMap = new HashMap<>();
        // The same scanned order code is sent, this time under the key VouchCode.
        hashMap.put("VouchCode", pocode.getText().toString());
        hashMap.put("WorkPointCode", "01");

        try {
            isExist = "";
            isExist = WebServiceUtil.GetWSReturnInfo("isexsistForPOStockReturn", hashMap);
            if (isExist == null || isExist.length() == 0) {
                return;
            } else {
                // Only the exact reply "1" is treated as already returned; any other non-empty
                // reply moves on to loading the header rows.
                if (isExist.equals("1")) {
                    handler.sendEmptyMessage(2);
                } else {
                    //可以出库
                    GetPOReturnData();
                    // GetPOReturnData runs on this same worker thread before message 0 is sent.
                    // This ensures poData is filled when the handler calls gridBarCode. A failed
                    // fetch or an unreadable reply leaves result empty, and then no message 0 is sent.
                    if(result == null || result.length() == 0){ return; }
                    handler.sendEmptyMessage(0);
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //获取PO退货单表头数据
    private void GetPOReturnData() {
        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("POCode", pocode.getText().toString());
        // This call names the work point parameter workPoint, unlike the other lookups.
        hashMap.put("workPoint", "01");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetPOReturnData", hashMap);
            if (result == null || result.length() == 0) {
                return;
            } else {
                Gson g = new Gson();
                // The reply must be a JSON array of header rows; a parse error is caught below.
                poData = g.fromJson(result, PoStockReturnData[].class);
            }
        } catch (Exception e) {
            // Emptying result signals the failure to IsExistForPOStockReturn, which then sends no
            // message 0.
            result = "";
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }
    //endregion

    //把退货单数据加入表格中
    private void gridBarCode() {
        // Runs on the main thread from message 0, after the handler has emptied dataList.
        Collections.addAll(dataList, poData);
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());

        //绑定列
        columns = new ArrayList<>();
        columns.add(new Column("序号", "PORow"));
        columns.add(new Column("物料编码", "INVCODE"));
        columns.add(new Column("物料名称", "INVNAME"));
        columns.add(new Column("规格型号", "INVSTD"));
        columns.add(new Column("应退数量", "RequestQty"));
        columns.add(new Column("已退数量", "Inqty"));
        columns.add(new Column("本次数量", "CurrentQty"));
        columns.add(new Column("单位", "INVUOM"));
        columns.add(new Column("项目号", "ORDERNO"));
        columns.add(new Column("批次", "cBatch"));
        columns.add(new Column("仓库", "WHCode"));


        tableData = new TableData<>("采购退货", dataList, columns);
        // A single click selects a row for deletion; a second click within 500 ms opens the lot
        // dialog for that row's item.
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<PoStockReturnData>() {
            @Override
            public void onClick(Column column, PoStockReturnData row, int i, int i1) {
                //实现数组中的数据依次向前移动一位,左移
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                //给数组中的最后赋值为开机以来的毫秒数
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                // Clicks at 1000 ms and 1300 ms give 1000 >= 800, a double click. Clicks at 1000
                // ms and 1600 ms give 1000 < 1100, a single click.
                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                    showSMTableDialog(row.getINVCODE());
                } else {
                    //单击时触发
                    HelpUtil.ChangeRowBackgroundColor(smartTable, i1);
                    smartTable.invalidate();
                    // i1 is stored as the row position and later used as an index into dataList by
                    // the delete button.
                    selectRowIndex = i1; //选中的行
                    selectRowInvCode = row.getINVCODE();
                    HelpUtil.SetMsg(tvMsg,Color.RED,"当前选中第" + i1 + "行,物料编码为:" + row.getINVCODE());
                }
            }

        });
        smartTable.setTableData(tableData);
    }

    //region 扫描条码后数据处理
    private void CheckLotNoForReturn() {
        Map<String, String> hashMap = new HashMap<>();
        // The raw scanned text is sent; it is also compared against detail lot numbers further
        // down.
        hashMap.put("BarCode", barCode.getText().toString());
        hashMap.put("WorkPointCode", "01");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForReturn", hashMap);

            // The reply "[{}]" means the barcode was not found. Any other reply is parsed as lot
            // details below.
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在!";
                handler.sendEmptyMessage(3);//条码不存在
            } else {
                if(rbIn.isChecked()) {
                    //解析条码明细
                    Gson g = new Gson();
                    // The reply is an array, and each lot entry in it is processed in turn.
                    lotDetails = g.fromJson(result, LotDetail[].class);

                    // Both flags are declared outside the loop, so a value set for one lot entry
                    // stays set for later entries.
                    int isDuplicate = 0; //判断表体是否重复,0:未重复，1：重复
                    int iMatch = 0;//判断条码是否与表头行匹配
                    for (LotDetail lotDetail : lotDetails) {
                        // Entries without a lot number are skipped.
                        if (TextUtils.isEmpty(lotDetail.getLotNo())) {
                            continue;
                        } else {
                            //更改与条码匹配的表头行背景色
                            for (int i = 0; i < dataList.size(); i++) {
                                PoStockReturnData data = dataList.get(i);
                                if (data.getINVCODE().equals(lotDetail.getInvCode())) {
                                    if (data.getcBatch().equals(lotDetail.getBatch())) {
                                        if (data.getORDERNO().equals(lotDetail.getOrderNo())) {
                                            if (data.getWHCode().equals(lotDetail.getWHCode())) {
                                                selectRowIndex = i;
                                                HelpUtil.ChangeRowBackgroundColor(smartTable, selectRowIndex);//存在变更颜色,否则不变化
                                                iMatch = 1;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }

                            //判断表体是否存在
                            for (PoStockReturnDetailData detailData : dataDetailList) {
                                if (barCode.getText().toString().toUpperCase().equals(detailData.getLOTNO().toUpperCase())) {
                                    isDuplicate = 1;
                                }

                                if (detailData.getLOTNO().toUpperCase().equals(lotDetail.getLotNo().toUpperCase())) {
                                    ErrorMsg = "条码已经扫入，请勿重复扫描!";
                                    handler.sendEmptyMessage(3);
                                    return;
                                }
                            }

                            // No header row matched the lot's four keys, so the barcode does not
                            // belong to this order.
                            if (iMatch == 0) {
                                ErrorMsg = "条码对应的物料/项目号/批次/仓库与退货单不符!";
                                handler.sendEmptyMessage(3);
                                return;
                            } else {
                                // Adds the marker row: PORow "0", CurrentQty "0.00", and Qty
                                // holding the lot's full quantity. The double-click dialog lists
                                // these rows, and submission skips them.
                                if (isDuplicate == 0) {
                                    PoStockReturnDetailData inputData = new PoStockReturnDetailData();
                                    inputData.setPORow("0");
                                    inputData.setLOTNO(lotDetail.getLotNo());
                                    inputData.setINVCODE(lotDetail.getInvCode());
                                    inputData.setINVNAME(lotDetail.getInvName());
                                    inputData.setQty(lotDetail.getLotQty() + "");
                                    inputData.setCurrentQty("0.00");
                                    inputData.setORDERNO(lotDetail.getOrderNo());
                                    inputData.setcBatch(lotDetail.getBatch());
                                    dataDetailList.add(inputData);
                                }
                            }

                            //显示条码数量
                            ErrorMsg = lotDetail.getLotQty() + "";
                            handler.sendEmptyMessage(11);

                            //region 计算剩余可退数量
                            Double requestQty = 0.00, inQty = 0.00, currentQty = 0.00;
                            for (PoStockReturnData data : dataList) { //如果包含重复物料
                                if (data.getINVCODE().toUpperCase().equals(lotDetail.getInvCode().toUpperCase())
                                        && data.getcBatch().equals(lotDetail.getBatch()) && data.getORDERNO().equals(lotDetail.getOrderNo()) && data.getWHCode().equals(lotDetail.getWHCode())) {
                                    //汇总该物料(项目号,批次,仓库相同)行的数量
                                    requestQty += Double.parseDouble(data.getRequestQty());
                                    inQty += Double.parseDouble(data.getInqty());
                                    currentQty += Double.parseDouble(data.getCurrentQty());
                                }
                            }
                            Double remQty = requestQty - inQty - currentQty; //剩余可退数量

                            if (dataDetailList != null && dataDetailList.size() > 0) {
                                Double bQty = 0.00;
                                //bQty，当前表体行项目对应条码已经录入过的数量
                                for (PoStockReturnDetailData detailData : dataDetailList) {
                                    if (detailData.getLOTNO().toUpperCase().equals(lotDetail.getLotNo().toUpperCase())) {
                                        // bQty is what has already been entered for this lot;
                                        // marker rows add 0.
                                        bQty += Double.parseDouble(detailData.getCurrentQty());
                                    }
                                }

                                // A lot with no stock is refused before any limit is worked out.
                                if (lotDetail.getLotQty() == 0.00) {
                                    ErrorMsg = "条码库存为零,请确认!";
                                    handler.sendEmptyMessage(3);
                                    return;
                                } else //扣除本条码已录入的数量
                                {
                                    // With lot 8, 0 entered and 5 open, LotQty is 5; with lot 3
                                    // and 5 open, it is 3.
                                    lotDetail.setLotQty(lotDetail.getLotQty() - bQty);
                                    LotQty = remQty > lotDetail.getLotQty() ? lotDetail.getLotQty() : remQty; //取出较小的货品数量
                                    // A limit of exactly 0 means nothing is left to return for
                                    // this item on the order.
                                    if (LotQty == 0) {
                                        ErrorMsg = "当前扫描的物料已领完!";
                                        handler.sendEmptyMessage(3);
                                        return;
                                    } else
                                    {
                                        ErrorMsg = LotQty + "";
                                        handler.sendEmptyMessage(11);
                                        // These four keys tell SetMainTableQty which header rows
                                        // the next confirm fills.
                                        InvCode = lotDetail.getInvCode();
                                        PNo = lotDetail.getOrderNo();
                                        Batch = lotDetail.getBatch();
                                        WhCode = lotDetail.getWHCode();
                                    }
                                }
                            }
                            //endregion
                        }
                    }

                    // Reached only if no entry returned early with an error, and it unlocks
                    // quantity entry.
                    handler.sendEmptyMessage(4);//表示扫描条码成功
                } else if (rbOut.isChecked()) {
                    // Removal mode: with no detail rows there is nothing to undo, and no message
                    // is sent.
                    if(dataDetailList.size() ==0) {
                        return;
                    }

                    // The loop walks backwards, so removing a row never shifts the rows still to
                    // be visited. In this mode the scanned text is compared with the lot number.
                    for(int i=dataDetailList.size();i>0;i--){
                        PoStockReturnDetailData detailData = dataDetailList.get(i - 1);
                        if(detailData.getLOTNO().toUpperCase().equals(barCode.getText().toString().toUpperCase())) {
                            // Looks for a header row with the same item code and PORow that still
                            // has a positive current quantity, takes the detail quantity off it,
                            // and drops the detail row. For example, 7 minus 4 is stored as "3.0".
                            for(PoStockReturnData data : dataList) {
                                if (detailData.getINVCODE().equals(data.getINVCODE()) && detailData.getPORow().equals(data.getPORow())) {
                                    if(Double.parseDouble(data.getCurrentQty())>0){
                                        data.setCurrentQty(
                                                String.valueOf(
                                                        Double.parseDouble(data.getCurrentQty()) - Double.parseDouble(detailData.getCurrentQty())
                                                )
                                        );
                                        dataDetailList.remove(detailData);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /*
     * 库存,表头当前条码所锁定行数据及数量
     * */
    private void SetMainTableQty(Double qty, String InvCode) {
        // Spreads the entered quantity over the header rows with the lot's item code, project,
        // batch and warehouse. A row's open quantity is requestQty - inQty - currentQty. For
        // example, with request 10, returned 2 and current 3, the open quantity is 5. Entering 4
        // raises current to 7, adds a detail row of 4 and sets the rest to 0, so later rows are
        // skipped. Entering 7 fills the row to 10, adds a detail row of 5 and leaves 2 for the
        // next rows.
        Double requestQty = 0.00, inQty = 0.00, currentQty = 0.00, iRestQty = qty;

        // iRestQty carries what is left to later matching rows, in dataList order.
        for (PoStockReturnData data : dataList) {
            String CurrentInvCode = data.getINVCODE();
            requestQty = Double.parseDouble(data.getRequestQty());
            inQty = Double.parseDouble(data.getInqty());
            currentQty = Double.parseDouble(data.getCurrentQty());

            // Only rows matching all four keys from the last scan take quantity.
            if (CurrentInvCode.equals(InvCode) && data.getORDERNO().equals(PNo) && data.getcBatch().equals(Batch) && data.getWHCode().equals(WhCode)) {

                if (iRestQty > requestQty - inQty - currentQty)
                {
                    // A full row, with an open quantity of 0, is skipped, and the remainder moves
                    // on to the next row.
                    if (requestQty - inQty - currentQty != 0.00) {
                        if (iRestQty != 0.00) {

                            Double DInQty = requestQty - inQty - currentQty;
                            data.setCurrentQty(currentQty + DInQty + "");
                            //region 加入明细表中

                            PoStockReturnDetailData detailData = new PoStockReturnDetailData();
                            // The lot is recorded as the scanned text, which is why lot
                            // comparisons elsewhere ignore case.
                            detailData.setLOTNO(barCode.getText().toString());
                            detailData.setINVCODE(data.getINVCODE());
                            detailData.setINVNAME(data.getINVNAME());
                            // Qty records LotQty, the limit at scan time, not the lot's stock.
                            detailData.setQty(LotQty.toString());
                            detailData.setPORow(data.getPORow());
                            detailData.setCurrentQty(requestQty - inQty - currentQty + "");
                            dataDetailList.add(detailData);
                            iRestQty -= DInQty;
                            //endregion
                        }
                    }
                } else if (iRestQty <= requestQty - inQty)
                {
                    if (iRestQty != 0.00) //不为0的情况,进行后面的逻辑判断
                    {
                        // Rows already filled take nothing, and iRestQty stays as it was.
                        if (requestQty - inQty - currentQty != 0.00) {
                            data.setCurrentQty(currentQty + iRestQty + "");

                            PoStockReturnDetailData detailData = new PoStockReturnDetailData();
                            detailData.setLOTNO(barCode.getText().toString());
                            detailData.setINVCODE(data.getINVCODE());
                            detailData.setINVNAME(data.getINVNAME());
                            detailData.setQty(LotQty.toString());
                            detailData.setPORow(data.getPORow());
                            detailData.setCurrentQty(iRestQty + "");
                            dataDetailList.add(detailData);
                            iRestQty = 0.00;
                        }
                    }
                }
            }
        }
    }

    /*
     * 对表体汇总最后行更新
     * */
    private void DetailSum() {
        // Merges detail rows that share an item code, PORow and lot number (case-insensitive). The
        // first row met is kept and its CurrentQty becomes the sum. For example, two rows of one
        // lot for PORow 3 with 2 and 1.5 become one row of 3.5. The field is then
        // pointed at the new list, so earlier references to the old list are no longer updated.
        List<PoStockReturnDetailData> fixDetails = new ArrayList<PoStockReturnDetailData>();
        Double CurrentQty = 0.00;

        // Marker rows have PORow "0", so they merge only with other markers of the same item and
        // lot.
        for (PoStockReturnDetailData Items : dataDetailList) {
            if (fixDetails.size() > 0) {
                //相同物料与行号的明细合并数量,否则加入汇总
                boolean merged = false;
                for (PoStockReturnDetailData iItem : fixDetails) {
                    if (iItem.getINVCODE().toUpperCase().equals(Items.getINVCODE().toUpperCase())
                            && iItem.getPORow().equals(Items.getPORow())
                            && iItem.getLOTNO().equalsIgnoreCase(Items.getLOTNO())
                    ) {

                        // The sum is stored as Double text, for example "3.5".
                        CurrentQty = Double.parseDouble(iItem.getCurrentQty()) + Double.parseDouble(Items.getCurrentQty());
                        iItem.setCurrentQty(CurrentQty + "");
                        merged = true;
                        break;
                    }
                }
                if (!merged) {
                    fixDetails.add(Items);
                }
            } else {
                fixDetails.add(Items);
            }
        }

        // btnConfirm calls this after SetMainTableQty, so the list holds no duplicate quantity
        // rows when it is submitted.
        dataDetailList = fixDetails;
    }

    //双击表头行后弹出的明细窗口
    private void showSMTableDialog(String InvCode) {
        //筛选该物料已扫描的条码明细
        List<PoStockReturnDetailData> fixDetails = new ArrayList<PoStockReturnDetailData>();
        for (PoStockReturnDetailData detailData : dataDetailList) {
            // Only marker rows pass this filter, one for each scanned lot of this item, showing
            // lot number and full lot quantity.
            if (detailData.getPORow().equals("0") && detailData.getINVCODE().equals(InvCode)) {
                fixDetails.add(detailData);
            }
        }

        // A new layout and table are inflated on each double click, and smartDetailTable then
        // points at the newest one.
        View layoutView = View.inflate(this, R.layout.detialinfo, null);
        smartDetailTable = layoutView.findViewById(R.id.detailTable);

        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        // The detail table shows the filtered copy, so changes made to it do not affect
        // dataDetailList.
        smartDetailTable.setData(fixDetails);

        BaseDialog dialog = new BaseDialog.Builder(this)
                .setFillWidth(true)
                .setContentView(layoutView)
                .create();
        dialog.show();
    }

    private void StorageReturn() {
        String PORow = "";
        String LotNoRow = "";
        String QtyRow = "";

        // Builds three parallel comma-separated lists, where position k in each refers to the same
        // detail row. Rows (PORow 3, lot A, 2.0) and (PORow 5, lot B, 1.5) give "3,5", "A,B" and
        // "2.0,1.5".
        for (PoStockReturnDetailData detailData : dataDetailList) {
            Double CurrentQtyItems = Double.parseDouble(detailData.getCurrentQty());
            // Marker rows carry no quantity and are not submitted. If every row is a marker, the
            // three lists go out empty.
            if (detailData.getPORow().equals("0")) {
                continue;
            }

            if (CurrentQtyItems > 0) {
                // The first entry is detected by the lot list still being empty, so it gets no
                // leading comma.
                if (LotNoRow.equals("")) {
                    PORow += detailData.getPORow();
                    LotNoRow += detailData.getLOTNO();
                    QtyRow += CurrentQtyItems;
                } else {
                    PORow += "," + detailData.getPORow();
                    LotNoRow += "," + detailData.getLOTNO();
                    QtyRow += "," + CurrentQtyItems;
                }
            } else {
                ErrorMsg = "本次提交数量为0，请确认后再提交";
                handler.sendEmptyMessage(99);
                return;
            }
        }

        Map<String, String> hashMap = new HashMap<>();
        hashMap.put("POCode", pocode.getText().toString().trim());
        hashMap.put("BarCodeRowList", PORow);
        hashMap.put("BarCodeList", LotNoRow);
        hashMap.put("BarCodeQtyList", QtyRow);
        hashMap.put("userCode", "demo");
        hashMap.put("userName", "开发者");
        hashMap.put("workPoint", "01");
        hashMap.put("Type", "发");



        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("storageReturn", hashMap);

            // A null or empty reply ends with no message, so the screen keeps its data.
            if (result == null || result.length() == 0) {
                return;
            } else {
                Gson g = new Gson();
                applicationModel = g.fromJson(result, ApplicationModel.class);
                int flag = Integer.parseInt(applicationModel.getCode());

                if (flag == 0) {
                    // Only this exact server message chooses the whole-order text; any other
                    // success message gives the plain one.
                    if (applicationModel.getMsg().equals("整单退货成功")) {
                        ErrorMsg = "整单退货成功!";
                    } else {
                        ErrorMsg = "退货成功!";
                    }

                    handler.sendEmptyMessage(6);
                } else {
                    ErrorMsg = applicationModel.getMsg();
                    // A server refusal is shown through message 3, which also moves focus to the
                    // barcode field.
                    handler.sendEmptyMessage(3);
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    private void clear() {
        // Setting the fields to "" fires their text watchers, but the length checks keep them from
        // starting lookups.
        pocode.setText("");
        barCode.setText("");
        qty.setText("");
        pocode.requestFocus();

        // Emptying dataList makes the OK button ask for a new scan until another order is loaded.
        dataList.clear();
        dataDetailList.clear();

        // A blank row keeps the table showing its columns after the data is cleared; it stays out
        // of dataList, so a submit without a new scan finds no rows. It reuses the columns built
        // in gridBarCode.
        PoStockReturnData d = new PoStockReturnData();
        d.setPORow("");
        d.setINVCODE("");
        d.setINVNAME("");
        d.setINVSTD("");
        d.setRequestQty("");
        d.setInqty("");
        d.setCurrentQty("");
        d.setINVUOM("");
        d.setORDERNO("");
        d.setcBatch("");
        d.setWHCode("");

        tableData = new TableData<>("采购退货信息", Collections.singletonList(d), columns);
        smartTable.setTableData(tableData);
    }

    //endregion
}
