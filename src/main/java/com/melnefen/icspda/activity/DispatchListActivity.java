/*
 * Runs a handheld sales-dispatch screen: an order number is looked up through the web service and
 * its rows fill a table, scanned barcodes are checked and their quantities spread over matching
 * order rows, and the totals are then submitted. Scans branch on the barcode prefix: "BFC" cartons
 * and "BFP" pallets are expanded into lots that are processed automatically, while any other
 * barcode is checked and then waits for a typed quantity and the confirm button. With rbIn checked
 * scans are recorded, and with rbOut a scanned barcode's recorded details are taken back off.
 * Lookups run on new threads that share result, ErrorMsg and the lot fields, and they report back
 * by setting ErrorMsg and sending a code to the handler, which updates the views on the main
 * thread. dataList holds the order rows with their running CurrentQty, and dataDetailList holds
 * the per-barcode entries that DispatchOut turns into the submission.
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
import com.melnefen.icspda.entity.DispatchListData;
import com.melnefen.icspda.entity.DispatchListDetailData;
import com.melnefen.icspda.entity.LotDetail;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.BaseDialog;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatchListActivity extends AppCompatActivity {

    private SmartTable smartTable;
    private SmartTable smartDetailTable;
    private EditText transNo;
    private EditText barCode;
    private EditText outQty;
    private Button btnConfirm;
    private Button btnDel;
    private Button btnOk;
    private TextView tvMsg;

    private RadioButton rbIn;
    private RadioButton rbOut;

    /**
     * Shared reply string. GetLotData and GetCartonData parse whatever the last CheckLotnoForSO
     * call left here, so any service call made between that lookup and the parse has to use a
     * local instead, as CanOut does.
     */
    private String result;
    private String isExist;

    /**
     * Order rows replaced by gridBarCode. Each row's CurrentQty string is the running quantity for
     * this submission: SetMainTableQty raises it, and the out-mode branches lower it again.
     */
    private List<DispatchListData> dataList;
    /**
     * One entry per lot and order row that received part of a scan. DetailSum merges repeats,
     * showSMTableDialog filters it per row, and it is emptied when a new order loads and after a
     * successful submit.
     */
    private List<DispatchListDetailData> dataDetailList;
    private List<Column> columns;
    private TableData<DispatchListData> tableData;
    /**
     * Last parsed lot list, reassigned by every parse, including the nested parses made while a
     * carton or pallet loop is still running.
     */
    private List<LotDetail> lotDetails;

    private int selectRowIndex = 999;
    private String selectRowInvCode = "";
    private String selectRowVouchNo = "";

    /**
     * Uptime of the last two row taps, oldest first, used to tell a double tap from a single one.
     */
    private long[] mHits = new long[2]; // 至少连续点击次数

    /**
     * Text for the handler. A worker writes it just before sending a code and the handler reads it
     * only when the message runs, so a later write in between replaces the text shown.
     */
    private String ErrorMsg = "";
    /**
     * LotQty, InvCode, VenderLotNo, OrderNo and LotCode are set by GetLotData or GetCartonData and
     * read by QtyConfirmClick and SetMainTableQty, so a confirm relies on a barcode having been
     * checked first.
     */
    private Double LotQty;
    private String InvCode;
    private String VenderLotNo;
    private String OrderNo;
    private String LotCode;
    private String Batch;
    private String PNo;
    private String WhCode;
    /**
     * Written by GetSumForSOCarton with each lot's quantity; GetLotData works with its own local
     * of the same name.
     */
    private Double SLotQty = 0.0;
    /**
     * Parsed reply of CheckLotNoForCartonIn and DispatchOut, where code "0" means the service
     * accepted the request.
     */
    private ApplicationModel applicationModel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatchlist);
        // The view lookups below need the layout set first.
        bindView();
    }

    private void bindView() {
        setTitle("销售发货");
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

        HelpUtil.disableShowSoftInput(transNo);
        HelpUtil.disableShowSoftInput(barCode);

        // Both lists start empty, so btnOk's size check and the duplicate loops behave correctly
        // before any order is loaded.
        dataList = new ArrayList<DispatchListData>();
        dataDetailList = new ArrayList<DispatchListDetailData>();

        transNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // afterTextChanged runs after every edit, so each change that leaves text starts
                // another lookup; CheckSOCode is synchronized on the activity, so those lookups
                // run one after another and each reads transNo as it is at that moment.
                if (editable.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckSOCode();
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
                if (editable.toString().length() > 0) {
                    // The prefix test is made on the uppercased text, so "bfc..." also takes the
                    // carton path.
                    if (editable.toString().toUpperCase().startsWith("BFC")) { // 若是箱码
                        // Manual entry is locked because carton lots are confirmed by the worker
                        // thread itself.
                        outQty.setEnabled(false);
                        btnConfirm.setEnabled(false);

                        // rbIn adds scans and rbOut takes recorded ones back off, so the carton is
                        // only checked against the order when adding, and its lots are read only
                        // when it fits.
                        // 查询料号数量集合
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (!rbIn.isChecked() || GetSumForSOCarton()) // 入库判断整箱数量
                                    GetLotDataForSOCarton();
                            }
                        }).start();
                    } else if (editable.toString().toUpperCase().startsWith("BFP")) { // 若是托盘码
                        outQty.setEnabled(false);
                        btnConfirm.setEnabled(false);
                        // 查询料号数量集合
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // No whole-pallet quantity check comes first; each lot is checked
                                // on its own in GetLotData.
                                GetLotDataForSOPallet();
                            }
                        }).start();
                    } else {
                        // Any other barcode unlocks the quantity field and the confirm button,
                        // since its quantity is typed and confirmed by hand.
                        outQty.setEnabled(true);
                        btnConfirm.setEnabled(true);

                        // In add mode the trimmed barcode is compared with every recorded detail's
                        // INVCODE; a match shows the message through code 2 and no lookup thread
                        // is started.
                        if (rbIn.isChecked()) { // 入库判断重复扫描
                            // 检查是否重复扫描
                            for (DispatchListDetailData detailData : dataDetailList) {
                                if (barCode.getText().toString().trim().equals(detailData.getINVCODE())) {
                                    ErrorMsg = "请勿扫入重复条码!";
                                    handler.sendEmptyMessage(2);
                                    return;
                                }
                            }
                        }

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // First step of the plain-barcode chain: CheckLotNoForCartonIn,
                                // then CheckLotNoForSO2, then GetLotData, which prefills the
                                // quantity through code 11.
                                CheckLotNoForCartonIn();
                            }
                        }).start();
                    }
                }
            }
        });

        barCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus locks manual entry again until the next plain barcode unlocks it.
                if (b) {
                    outQty.setEnabled(false);
                    btnConfirm.setEnabled(false);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                QtyConfirmClick();
            }
        });

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dataList is empty until an order loads and again after clear, so nothing can be
                // submitted without order rows.
                if (dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg, Color.RED,  "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }

                // The submission runs off the main thread like every other service call here and
                // reports back through the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DispatchOut();
                    }
                }).start();
            }
        });

    }

    /**
     * Created on the main thread, so handleMessage runs there. Worker threads set ErrorMsg first
     * and then send a code. 0 means the order loaded. 1, 2 and 3 show ErrorMsg and focus the
     * order, quantity or barcode field. 4 means the scan was accepted, and 6 means submitted and
     * reset. 11 puts ErrorMsg into the quantity field. 92 and 93 are the FIFO dialogs, and 99
     * shows ErrorMsg; 3, 93 and 99 also lock manual entry.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A refused or failed barcode (3, 93, 99) locks manual entry again, since the barcode
            // field keeps its focus and its focus listener does not run.
            if (msg.what == 3 || msg.what == 93 || msg.what == 99) {
                outQty.setEnabled(false);
                btnConfirm.setEnabled(false);
            }
            switch (msg.what) {
                case 0:
                    // The CheckSOCode reply comes with the message.
                    dataList.clear();
                    dataDetailList.clear();
                    // msg.obj carries the JSON reply, which replaces dataList and rebuilds the
                    // table.
                    gridBarCode((String) msg.obj);
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE,  "源头单据扫描成功!");
                    break;
                case 1:
                    transNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 2:
                    outQty.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                case 4:
                    outQty.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE,  "条码扫描成功!");
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE,  "退货数量记录成功!");
                    break;
                case 6:
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE,  ErrorMsg);
                    break;
                case 11:
                    // Only fills the field; the value is read by a later manual confirm.
                    outQty.setText(ErrorMsg);
                    break;
                case 92: // MessageBoxForOKCANCel
                    MessageBoxOKCancel("该批次不是最早入库的批次,确定用此条码出库吗?");
                    break;
                case 93: // MessageBoxForOk
                    MessageBoxOK("该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!");
                    break;
                case 99:
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
            }
        }
    };

    /**
     * Synchronized, so overlapping lookups started by the text watcher do not interleave on the
     * shared result field.
     */
    public synchronized void CheckSOCode() {
        Map <String, String> ParaNameValue = new HashMap<String, String>() ;
        ParaNameValue.put("SOCode", transNo.getText().toString()) ;
        ParaNameValue.put("WorkPointCode", "01") ;
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckSOCode", ParaNameValue);
            // A reply of "[{}]" is treated as no such order; any other reply goes to gridBarCode
            // as the order-row JSON.
            if (!result.equals("[{}]"))
                handler.obtainMessage(0, result).sendToTarget();
            else { // 提示无此单号
                ErrorMsg = "源头单据不存在!";
                handler.sendEmptyMessage(99);
            }
        } catch(Exception e) {
            // A failed call shows the exception message through code 99, which only sets the
            // message and moves no focus.
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Runs on the main thread through code 0 and replaces dataList with the parsed rows, so every
     * later quantity check works on this list.
     */
    public void gridBarCode(String result) {
        Gson gson = new Gson();
        dataList = gson.fromJson(result, new TypeToken <ArrayList<DispatchListData>>() {}.getType());

        //添加表格数据
        HelpUtil.InitSmartTable(smartTable, this.getApplicationContext());

        // The second argument names the DispatchListData field each column reads, so a renamed
        // field must be renamed here too.
        columns = new ArrayList<>();
        columns.add(new Column<>("序号", "VouchRow"));
        columns.add(new Column<>("产品编码", "INVCode"));
        columns.add(new Column<>("产品名称", "INVName"));
        columns.add(new Column<>("规格型号", "INVSTD"));
        columns.add(new Column<>("计划数量", "Quantity"));
        columns.add(new Column<>("已发数量", "HasQuantity"));
        columns.add(new Column<>("本次数量", "CurrentQty"));
        columns.add(new Column<>("单位", "INVUOM"));
        columns.add(new Column<>("仓库", "WHCode"));
        columns.add(new Column<>("批次", "Batch"));
        columns.add(new Column<>("项目号", "ORDERNO"));

        // The table is built on this dataList instance, whose rows SetMainTableQty and the
        // out-mode branches change in place.
        tableData = new TableData<>("销售发货", dataList, columns);
        //表格点击事件
        tableData.setOnRowClickListener(new TableData.OnRowClickListener <DispatchListData>() {
            @Override
            public void onClick(Column column, DispatchListData dispatchListData, int columnIndex,
                                final int rowIndex) {
                // Shift the older tap to slot 0 and store this one. Example: taps at 10000 and
                // 10300 ms give [10000, 10300]; 10000 >= 10300 - 500, so it counts as a double
                // tap. A third tap at 10700 gives [10300, 10700], and 10300 >= 10200 is a double
                // tap as well.
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                // A double tap opens the detail dialog for the row; a single tap highlights it and
                // remembers its index, material and VouchRow.
                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                    showSMTableDialog(dispatchListData.getINVCode(), dispatchListData.getVouchRow());
                }
                else {
                    HelpUtil.ChangeRowBackgroundColor(smartTable, rowIndex);
                    smartTable.invalidate();
                    selectRowIndex = rowIndex ;
                    selectRowInvCode = dispatchListData.getINVCode() ;
                    selectRowVouchNo = dispatchListData.getVouchRow() ;
                    HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + rowIndex + "行,产品编码为:" + dispatchListData.getINVCode());
                }
            }
        });
        smartTable.setTableData(tableData);
    }

    private void showSMTableDialog(String invCode, String vouchNo) {
        // Keeps only the recorded details for this order row, matched on both VouchRow and
        // INVCODE.
        List <DispatchListDetailData> smartList = new ArrayList<>(); // 界面绑定集合
        for (DispatchListDetailData detailData : dataDetailList) {
            if (detailData.getVouchRow().equals(vouchNo) && detailData.getINVCODE().equals(invCode)
                    )
                smartList.add(detailData);
        }

        View view = View.inflate(DispatchListActivity.this, R.layout.detialinfo, null);
        smartDetailTable = view.findViewById(R.id.detailTable);
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        smartDetailTable.setData(smartList);
        BaseDialog dialog = new BaseDialog.Builder(this)
                .setFillWidth(true)
                .setContentView(view)
                .create();
        dialog.show();
    }

    /**
     * Checks a whole carton against the order before any of its lots are recorded. For each lot,
     * the order rows with the same INVCode, ORDERNO and Batch are summed, and the carton is
     * refused if the lot is larger than what those rows still have open. Example: quantity 100,
     * already dispatched 60 and current 30 leave 10 open, so a lot of 12 is refused and a lot of
     * 10 passes. Returns true for an empty lot list.
     */
    private boolean GetSumForSOCarton() {
        Map <String, String> ParaNameValue = new HashMap<>() ;
        ParaNameValue.put("BarCode", barCode.getText().toString());
        ParaNameValue.put("workPoint", "01") ;
        try {
            // The reply is kept in a local, so the shared result field is left untouched.
            String result = WebServiceUtil.GetWSReturnInfo("GetSumForSOCarton", ParaNameValue);
            Gson gson = new Gson();
            List<LotDetail> lotDetails = gson.fromJson(result, new TypeToken <ArrayList<LotDetail>>() {
            }.getType());
            Double sumQuantity;
            Double sumHasQuantity;
            Double sumCurrentQty = 0.0;
            for (LotDetail lotdetail : lotDetails) {
                sumQuantity = 0.0;
                sumHasQuantity = 0.0;
                sumCurrentQty = 0.0;
                SLotQty = lotdetail.getLotQty();
                for (DispatchListData dispatchListData : dataList) {
                    if (dispatchListData.getINVCode().equals(lotdetail.getInvCode()) && dispatchListData.getORDERNO().equals(lotdetail.getOrderNo())
                            && dispatchListData.getBatch().equals(lotdetail.getBatch())) {
                        sumQuantity += Double.parseDouble(dispatchListData.getQuantity());
                        sumHasQuantity += Double.parseDouble(dispatchListData.getHasQuantity());
                        sumCurrentQty += Double.parseDouble(dispatchListData.getCurrentQty());
                    }
                }
                Double AvailableQty = sumQuantity - sumHasQuantity - sumCurrentQty;
                // sumQuantity > 0 lets lots with no matching order row pass; they are checked
                // later in GetCartonData.
                if (sumQuantity > 0 && SLotQty > AvailableQty) { // 数量超单据剩余未发数量
                    ErrorMsg = "物料" + lotdetail.getInvCode() + "数量已超单据剩余未发数量，不能整箱出库!";
                    handler.sendEmptyMessage(3);
                    return false;
                }
            }
        } catch(Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
            return false;
        }
        return true;
    }

    /**
     * Synchronized on the activity, like the other scan entry points, so a second scan waits until
     * this carton has finished.
     */
    private synchronized void GetLotDataForSOCarton() {
        Map <String, String> ParaNameValue = new HashMap<>() ;
        ParaNameValue.put("BarCode", barCode.getText().toString());
        ParaNameValue.put("workPoint", "01") ;
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetLotDataForSOCarton", ParaNameValue);
            Gson gson = new Gson();

            lotDetails = gson.fromJson(result, new TypeToken <ArrayList<LotDetail>>() {
            }.getType());
            // The for-each reads lotDetails once, so the nested parse in GetCartonData that
            // reassigns the field does not change which lots this loop visits.
            for (LotDetail lotdetail : lotDetails) {
                if (rbIn.isChecked()) { // 入库判断重复扫描
                    // 检查是否重复扫描
                    for (DispatchListDetailData detailData : dataDetailList) {
                        // In add mode a lot counts as a duplicate when its number ends with a
                        // recorded LotNO, ignoring case. The first duplicate stops the rest of the
                        // carton, while lots handled before it stay recorded.
                        if (lotdetail.getLotNo().toUpperCase().endsWith(detailData.getLotNO().toUpperCase())) {
                            ErrorMsg = "请勿扫入重复条码!";
                            handler.sendEmptyMessage(3);
                            return;
                        }
                    }
                }

                // Each lot is checked against the order, then passed through CanOut, GetCartonData
                // and an automatic confirm.
                CheckLotNoForSOBFC(lotdetail.getLotNo());
            }
        } catch(Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Pallet counterpart of GetLotDataForSOCarton, with the same duplicate rule, but each lot goes
     * through CheckLotNoForSO and GetLotData.
     */
    private synchronized void GetLotDataForSOPallet() {
        Map <String, String> ParaNameValue = new HashMap<>() ;
        ParaNameValue.put("BarCode", barCode.getText().toString());
        ParaNameValue.put("workPoint", "01") ;
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetLotDataForSOPallet", ParaNameValue);
            Gson gson = new Gson();
            lotDetails = gson.fromJson(result, new TypeToken <ArrayList<LotDetail>>() {
            }.getType());
            for (LotDetail lotdetail : lotDetails) {
                if (rbIn.isChecked()) { // 入库判断重复扫描
                    // 检查是否重复扫描
                    for (DispatchListDetailData detailData : dataDetailList) {
                        if (lotdetail.getLotNo().toUpperCase().endsWith(detailData.getLotNO().toUpperCase())) {
                            ErrorMsg = "请勿扫入重复条码!";
                            handler.sendEmptyMessage(3);
                            return;
                        }
                    }
                }

                CheckLotNoForSO(lotdetail.getLotNo().trim());
            }
        } catch(Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Handles one pallet lot: looks it up against the order, checks the earliest-lot rule, reads
     * it with GetLotData and confirms LotQty without user input.
     */
    private void CheckLotNoForSO(String sBarcode) {
        Map <String, String> ParaNameValue = new HashMap<String, String>() ;
        ParaNameValue.put("SOCode", transNo.getText().toString()) ;
        ParaNameValue.put("BarCode", sBarcode) ;
        ParaNameValue.put("WorkPointCode", "01") ;
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForSO", ParaNameValue);
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在或未入库!";
                handler.sendEmptyMessage(99);
                return;
            }
            // CanOut runs after the lookup and keeps its own reply in a local, so result still
            // holds the lot data for GetLotData.
            if (!CanOut(sBarcode)) return;
            GetLotData();
            // "" + LotQty turns the Double into text such as "30.0", which QtyConfirmClick parses
            // back.
            QtyConfirmClick("" + LotQty);
        } catch(Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Synchronized entry for a plain barcode: the carton check must return code "0" before the
     * order lookup runs.
     */
    private synchronized void CheckLotNoForCartonIn() {
        Map <String, String> ParaNameValue = new HashMap<String, String>() ;
        ParaNameValue.put("BarCode", barCode.getText().toString().trim()) ;
        ParaNameValue.put("WorkPointCode", "01") ;

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotNoForCartonIn", ParaNameValue);
            // A null or empty reply ends the chain without any message.
            if (result != null && result.length() != 0) {
                applicationModel = new Gson().fromJson(result, ApplicationModel.class);
                // The code is compared as the string "0".
                if (!applicationModel.getCode().equals("0")) {
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                    return;
                }
                CheckLotNoForSO2();
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Same lookup as CheckLotNoForSO, but it uses the barcode field and stops after GetLotData, so
     * the quantity waits in the field until the confirm button is pressed.
     */
    private void CheckLotNoForSO2() {
        Map <String, String> ParaNameValue = new HashMap<String, String>() ;

        ParaNameValue.put("SOCode", transNo.getText().toString().trim()) ;
        ParaNameValue.put("BarCode", barCode.getText().toString().trim()) ;
        ParaNameValue.put("WorkPointCode", "01") ;
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForSO", ParaNameValue);
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在或未入库!";
                handler.sendEmptyMessage(99);
                return;
            }
            if (!CanOut(barCode.getText().toString().trim())) return;
            GetLotData();
        } catch(Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * A lot that is not found is reported with code 3 rather than 99, so focus also goes back to
     * the barcode field.
     */
    private void CheckLotNoForSOBFC(String lotno) {
        Map <String, String> ParaNameValue = new HashMap<String, String>() ;
        ParaNameValue.put("SOCode", transNo.getText().toString().trim()) ;
        ParaNameValue.put("BarCode", lotno) ;
        ParaNameValue.put("WorkPointCode", "01") ;
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForSO", ParaNameValue);
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在或未入库!";
                handler.sendEmptyMessage(3);
            } else {
                if (!CanOut(lotno)) return;
                // GetCartonData shows the whole lot quantity in the quantity field through message
                // 11, and that quantity is confirmed.
                GetCartonData(); // 箱
                QtyConfirmClick("" + LotQty);
            }
        } catch(Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Queues a dialog: "2" gives an OK/Cancel prompt, "3" an OK-only prompt, and any other reply
     * shows nothing. Returns false for "3" and for a failed call, and the caller then does not
     * read the lot; after "2" it goes on.
     */
    private boolean CanOut(String lotno) // 判断批次是否为最早入库的批次
    {
        // The rule is checked per lot number, and the service reply alone selects the dialog and
        // the return value.
        Map <String, String> ParaNameValue = new HashMap<String, String>() ;
        ParaNameValue.put("LotNO", lotno) ;
        ParaNameValue.put("workPoint", "01") ;
        try {
            // Kept in a local so the shared result field still holds the CheckLotnoForSO reply,
            // which GetLotData and GetCartonData parse next.
            String canOut = WebServiceUtil.GetWSReturnInfo("CanOut", ParaNameValue);
            if (canOut.equals("2")) { // MessageBoxForOKCANCel
                handler.sendEmptyMessage(92); // 该批次不是最早入库的批次,确定用此条码出库吗?
            }
            if (canOut.equals("3")) { // MessageBoxForOk
                handler.sendEmptyMessage(93); // 该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!
                return false;
            }
        } catch(Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
            return false;
        }
        return true;
    }

    /**
     * Parses result, which still holds the CheckLotnoForSO reply for this lot.
     */
    private void GetCartonData() {
        Gson gson = new Gson();
        lotDetails = gson.fromJson(result, new TypeToken <ArrayList<LotDetail>>() {
        }.getType());

        if (rbIn.isChecked()) { // 入库
            boolean isFound = false ;
            for (LotDetail lotdetail : lotDetails) {
                if (TextUtils.isEmpty(lotdetail.getLotNo())) {
                    continue; // 没找到箱对应的明细
                }
                for (int i = 0; i < dataList.size(); i++) {
                    DispatchListData dispatchListData = dataList.get(i);
                    // A lot is accepted when any order row has the same INVCode, WHCode and
                    // ORDERNO.
                    if (dispatchListData.getINVCode().equals(lotdetail.getInvCode())
                            && dispatchListData.getWHCode().equals(lotdetail.getWHCode())
                            && dispatchListData.getORDERNO().equals(lotdetail.getOrderNo()) ) {
                        isFound = true;
                    }
                }

                if (isFound) {
                    // Unlike GetLotData, LotQty is not reduced here by what is already recorded;
                    // the field shows the whole lot quantity, and QtyConfirmClick's per-lot cap
                    // limits what can be added.
                    LotQty = lotdetail.getLotQty();
                    InvCode = lotdetail.getInvCode();
                    VenderLotNo = lotdetail.getVenderLotNo();
                    OrderNo = lotdetail.getOrderNo();
                    LotCode = lotdetail.getLotNo();
                    ErrorMsg = "" + lotdetail.getLotQty();
                    handler.sendEmptyMessage(11);
                } else {
                    ErrorMsg = "条码对应仓库或物料或项目号与源头单据不符!";
                    handler.sendEmptyMessage(3);
                }
            }
        } else if (rbOut.isChecked()) { // 出库
            for (LotDetail lotdetail : lotDetails) {
                if (TextUtils.isEmpty(lotdetail.getLotNo())) { // 没找到箱对应的明细
                    continue;
                }
                // The list is walked backwards so that remove(i) does not shift entries the loop
                // has not reached yet.
                for (int i = dataDetailList.size() - 1; i >= 0; i--) {
                    DispatchListDetailData dispatchListDetailData= dataDetailList.get(i);
                    if (dispatchListDetailData.getLotNO().toUpperCase().equals(lotdetail.getLotNo().toUpperCase())) {
                        for (DispatchListData dispatchListData :dataList) {
                            // Only a detail with a positive quantity is subtracted, and only from
                            // the order row with the same material and VouchRow.
                            if (dispatchListDetailData.getINVCODE().equals(dispatchListData.getINVCode())
                                    && Double.parseDouble(dispatchListDetailData.getCurrentQty()) > 0
                                    && dispatchListDetailData.getVouchRow().equals(dispatchListData.getVouchRow()) ) {
                                dispatchListData.setCurrentQty("" +
                                    (Double.parseDouble(dispatchListData.getCurrentQty()) - Double.parseDouble(dispatchListDetailData.getCurrentQty())));
                                dataDetailList.remove(i);
                            }
                        }
                    }
                }
            }
            // Sent as code 3 even when nothing matched, so focus returns to the barcode field for
            // the next scan.
            ErrorMsg = "已移除!";
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Reads the lot reply left in result. In add mode it checks each lot against the order and
     * prefills the quantity field; in out mode it removes the scanned barcode's recorded details.
     */
    private void GetLotData() {
        Gson gson = new Gson();
        lotDetails = gson.fromJson(result, new TypeToken <ArrayList<LotDetail>>() {
        }.getType());
        Double sumQuantity ;
        Double sumCurrentQty ;
        Double sumHasQuantity ;
        Double dDetailCurrentQty ;
        Double AvailableQty ;
        Double SLotQty = 0.0;

        if (rbIn.isChecked()) { // 入库
            boolean isFound = false ;
            for (LotDetail lotdetail : lotDetails) {
                if (TextUtils.isEmpty(lotdetail.getLotNo())) { // 没找到箱对应的明细
                    continue;
                }
                // 仓库+物料+项目号
                for (int i = 0; i < dataList.size(); i++) {
                    DispatchListData dispatchListData = dataList.get(i);
                    if (dispatchListData.getINVCode().equals(lotdetail.getInvCode())
                            && dispatchListData.getWHCode().equals(lotdetail.getWHCode())
                            && dispatchListData.getORDERNO().equals(lotdetail.getOrderNo()) ) {
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    ErrorMsg = "条码对应仓库或物料或项目号与源头单据不符!";
                    handler.sendEmptyMessage(3);
                    return;
                }

                // 判断当前这笔所输入数和当前输入对应的DisPatchlList中的数量做比较,如果超出了已发数量则提示重新输入
                sumQuantity = 0.0;
                sumHasQuantity = 0.0;
                sumCurrentQty = 0.0;
                // The open quantity counts only rows whose Batch equals the lot's VenderLotNo,
                // together with the same material and ORDERNO.
                for (DispatchListData dispatchListData : dataList) {
                    if (dispatchListData.getINVCode().equals(lotdetail.getInvCode())
                            && dispatchListData.getORDERNO().equals(lotdetail.getOrderNo())
                            && dispatchListData.getBatch().equals(lotdetail.getVenderLotNo())) {
                        sumQuantity += Double.parseDouble(dispatchListData.getQuantity());
                        sumHasQuantity += Double.parseDouble(dispatchListData.getHasQuantity());
                        sumCurrentQty += Double.parseDouble(dispatchListData.getCurrentQty());
                    }
                }

                AvailableQty = sumQuantity - sumHasQuantity - sumCurrentQty;

                // Quantity already recorded for this lot number, compared ignoring case.
                dDetailCurrentQty = 0.0; //界面上的数量
                if (dataDetailList != null && dataDetailList.size() > 0) {
                    for (DispatchListDetailData dispatchListDetailData :dataDetailList)
                        if (dispatchListDetailData.getLotNO().equalsIgnoreCase(lotdetail.getLotNo()))
                            dDetailCurrentQty += Double.parseDouble(dispatchListDetailData.getCurrentQty());
                }

                if (lotdetail.getLotQty() == 0) {
                    ErrorMsg = "条码库存为零,请确认!";
                    handler.sendEmptyMessage(3);
                    return;
                }

                // LotQty keeps the full barcode quantity, which is the cap QtyConfirmClick checks
                // against. Only lotdetail is reduced by what is already recorded for this
                // barcode.
                LotQty = lotdetail.getLotQty();
                lotdetail.setLotQty(lotdetail.getLotQty() - dDetailCurrentQty); // 此处修改的是 lotdetail 的lotqty 值

                // Takes the smaller of the lot's remaining quantity and the open order quantity.
                // Example: a lot of 50 with 20 recorded leaves 30; with 25 open on the order,
                // SLotQty is 25, while the field still shows 30 through code 11.
                SLotQty = AvailableQty > lotdetail.getLotQty() ? lotdetail.getLotQty() : AvailableQty; // SLotQty存即将要使用的实际数量

                // Only an exact zero is refused, meaning nothing is left to send against this
                // batch.
                if (SLotQty==0) {
                    ErrorMsg = "当前扫描的物料已发完!";
                    handler.sendEmptyMessage(3);
                    return;
                }

                InvCode = lotdetail.getInvCode();
                VenderLotNo = lotdetail.getVenderLotNo();
                LotCode = lotdetail.getLotNo();
                OrderNo = lotdetail.getOrderNo();
                ErrorMsg = "" + lotdetail.getLotQty();
                handler.sendEmptyMessage(11);
            }
        } else if (rbOut.isChecked()) { //出库
            // With nothing recorded there is nothing to remove, and the same "removed" message is
            // shown.
            if (dataDetailList.size() == 0) {
                ErrorMsg = "已移除!";
                handler.sendEmptyMessage(3);
                return;
            }
            // Counts down so that removing entry k - 1 leaves the entries still to be visited in
            // place.
            for (int k = dataDetailList.size(); k > 0; k--) {
                DispatchListDetailData dispatchListDetailData = dataDetailList.get(k - 1);
                // Out mode removes the recorded details of the scanned barcode and takes their
                // quantity back off the matching order row's CurrentQty.
                if (dispatchListDetailData.getLotNO().toUpperCase().equals(barCode.getText().toString().toUpperCase())) {
                    for (DispatchListData dispatchListData :dataList) {
                        if (dispatchListDetailData.getINVCODE().equals(dispatchListData.getINVCode())
                                && Double.parseDouble(dispatchListData.getCurrentQty()) > 0
                                && dispatchListDetailData.getVouchRow().equals(dispatchListData.getVouchRow())) {
                            dispatchListData.setCurrentQty("" +
                                    (Double.parseDouble(dispatchListData.getCurrentQty()) - Double.parseDouble(dispatchListDetailData.getCurrentQty())));
                            dataDetailList.remove(dispatchListDetailData);
                            // Only the first matching order row is reduced for each detail.
                            break;
                        }
                    }
                }
            }
            ErrorMsg = "已移除!";
            handler.sendEmptyMessage(3);
        }
    }

    /**
     * Manual confirm: uses whatever the quantity field holds, either typed or prefilled by code
     * 11.
     */
    private void QtyConfirmClick() {
        QtyConfirmClick(outQty.getText().toString());
    }

    /**
     * Validates a quantity for the last checked barcode and spreads it over the order rows. Out
     * mode skips every check and only reports code 4.
     */
    private void QtyConfirmClick(String sOutQty) {
        if (sOutQty.trim().equals("")) {
            HelpUtil.SetMsg(tvMsg, Color.RED, "请输入出库数量");
            return;
        }

        Double sumCurrentQty;
        // 判断本次出库数量是否超出扫描的数量
        if (rbIn.isChecked()) {
            // The quantity may not exceed the full barcode quantity in LotQty.
            if (Double.parseDouble(sOutQty.trim()) > LotQty) {
                HelpUtil.SetMsg(tvMsg, Color.RED, "出库数量不能大于条码数量");
                return;
            }

            sumCurrentQty = 0.0;
            // 检查界面数量是否超出
            for (DispatchListDetailData dataDetail : dataDetailList) {
                if (dataDetail.getLotNO().toUpperCase().equals(LotCode)) {
                    sumCurrentQty += Double.parseDouble(dataDetail.getCurrentQty());
                }
            }
            if (sumCurrentQty + Double.parseDouble(sOutQty.trim()) > LotQty) {
                HelpUtil.SetMsg(tvMsg, Color.RED, "当前条码出库总和已经超出库存总和，请确认后重新扫描!");
                return;
            }

            // Order-level cap across every row of the material, whatever its batch. Example:
            // quantity 20, dispatched 5 and current 10 accept 5 but refuse 6, because 20 < 21.
            Double sumQuantity = 0.0;
            Double sumHasQuantity = 0.0;
            sumCurrentQty = 0.0;
            for (DispatchListData dispatchListData : dataList) {
                if (InvCode.equals(dispatchListData.getINVCode())) {
                    sumQuantity += Double.parseDouble(dispatchListData.getQuantity());
                    sumCurrentQty += Double.parseDouble(dispatchListData.getCurrentQty());
                    sumHasQuantity += Double.parseDouble(dispatchListData.getHasQuantity());
                }
            }
            if (sumQuantity < sumCurrentQty + sumHasQuantity + Double.parseDouble(sOutQty)) {
                ErrorMsg = "输入数量超出了剩余已发数量，请确认后重新输入数量";
                handler.sendEmptyMessage(2);
                return;
            }

            SetMainTableQty(Double.parseDouble(sOutQty.trim()), InvCode, VenderLotNo, OrderNo);
            // Merges the details just added with earlier ones for the same lot and row.
            DetailSum(); //明细相同批次的合并

        }
        // Sent in both modes, so focus always ends in the quantity field.
        handler.sendEmptyMessage(4);
    }

    /**
     * Spreads dCurrentQty over the order rows of the same material in list order, filling each
     * row's open quantity before moving on. Example: row A with 10 planned and 2 dispatched (8
     * open), then row B with 5 open; 12 gives A 8 and B 4, with one detail entry each.
     */
    private void SetMainTableQty(Double dCurrentQty, String InvCode, String VenderLotNo, String OrderNo) {
        Double quantity;
        Double hasQuantity;
        Double currentQty;
        Double sumCurrentQty = dCurrentQty; // 待分配到各行的数量

        for (int i = 0; i < dataList.size(); i++) {
            DispatchListData dispatchListData = dataList.get(i);
            String vInvCode = dispatchListData.getINVCode();
            quantity = Double.parseDouble(dispatchListData.getQuantity());
            hasQuantity = Double.parseDouble(dispatchListData.getHasQuantity());
            currentQty = Double.parseDouble(dispatchListData.getCurrentQty());

            if (vInvCode.equals(InvCode)) {
                // The amount is larger than this row's open quantity, so the row is filled
                // completely and the rest carries over to later rows.
                if (sumCurrentQty > (quantity - hasQuantity - currentQty) && quantity - hasQuantity - currentQty != 0
                        && sumCurrentQty != 0) {
                    sumCurrentQty = sumCurrentQty - (quantity - hasQuantity - currentQty);
                    dispatchListData.setCurrentQty("" + (currentQty + (quantity - hasQuantity - currentQty)));

                    DispatchListDetailData detailInfo = new DispatchListDetailData();
                    detailInfo.setLotNO(LotCode);
                    detailInfo.setINVCODE(dispatchListData.getINVCode());
                    detailInfo.setINVNAME(dispatchListData.getINVName());
                    detailInfo.setLotQty(LotQty.toString());
                    detailInfo.setVouchRow(dispatchListData.getVouchRow());
                    detailInfo.setCurrentQty("" + (quantity - hasQuantity - currentQty));
                    detailInfo.setTransferNO(transNo.getText().toString().trim());
                    detailInfo.setOrderNO(OrderNo);

                    dataDetailList.add(detailInfo);
                } else if (sumCurrentQty <= (quantity - hasQuantity) && sumCurrentQty != 0
                        && quantity - hasQuantity - currentQty != 0) {
                    // The rest fits in this row and is added to it in full.
                    dispatchListData.setCurrentQty("" + (currentQty + sumCurrentQty));

                    DispatchListDetailData detailInfo = new DispatchListDetailData();
                    detailInfo.setLotNO(LotCode);
                    detailInfo.setINVCODE(dispatchListData.getINVCode());
                    detailInfo.setINVNAME(dispatchListData.getINVName());
                    detailInfo.setLotQty(LotQty.toString());
                    detailInfo.setVouchRow(dispatchListData.getVouchRow());
                    detailInfo.setCurrentQty("" + sumCurrentQty);
                    detailInfo.setTransferNO(transNo.getText().toString().trim());
                    detailInfo.setOrderNO(OrderNo);

                    dataDetailList.add(detailInfo);

                    // The amount is used up, so later rows of the material get nothing more.
                    sumCurrentQty = 0.0;
                }
                // selectRowIndex ends on the last row of this material, whether or not that row
                // received anything.
                selectRowIndex = i;
                HelpUtil.ChangeRowBackgroundColor(smartTable, selectRowIndex);
            }
        }
    }

    /**
     * Merges detail rows that share a material (ignoring case), a VouchRow and a LotNO, summing
     * CurrentQty into the first one. Example: rows of 10 and 5 of the same lot for the same order
     * row become one row of 15. dataDetailList is replaced by the new list.
     */
    private void DetailSum() {
        // tempData holds the same detail objects, so a merged total is written into the first
        // existing entry itself.
        List <DispatchListDetailData> tempData = new ArrayList<>();
        for (DispatchListDetailData dataDetail : dataDetailList) {
            if (tempData.size() > 0) {
                boolean merged = false;
                for(DispatchListDetailData tempDetail : tempData) {
                    if (tempDetail.getINVCODE().toUpperCase().equals(dataDetail.getINVCODE().toUpperCase())
                            && tempDetail.getVouchRow().equals(dataDetail.getVouchRow())
                            && tempDetail.getLotNO().equalsIgnoreCase(dataDetail.getLotNO())) {
                        tempDetail.setCurrentQty("" +
                            (Double.parseDouble(tempDetail.getCurrentQty()) + Double.parseDouble(dataDetail.getCurrentQty())) );
                        merged = true;
                        break;
                    }
                }
                if (!merged)
                    tempData.add(dataDetail);
            }
            else
                tempData.add(dataDetail) ;
        }
        dataDetailList = tempData ;
    }

    /**
     * Turns the order rows and details into parallel comma-separated lists and submits them in a
     * single call.
     */
    private synchronized void DispatchOut() {
        Double currentQty;
        String poRowList = "";
        String poQtyList = "";
        for (DispatchListData dispatchListData : dataList) {
            currentQty = Double.parseDouble(dispatchListData.getCurrentQty());
            // Rows with nothing this time are left out of the order lists.
            if (currentQty > 0) {
                if (poRowList.equals("")) {
                    poRowList += dispatchListData.getVouchRow();
                    // Concatenating a Double writes it as "8.0". Example: rows "1" with 8 and "3"
                    // with 4 give PORowList "1,3" and POQtyList "8.0,4.0".
                    poQtyList += currentQty ;
                }
                else {
                    poRowList += "," + dispatchListData.getVouchRow();
                    poQtyList += "," + currentQty;
                }
            }
        }

        String barCodeRowList = "";
        String barCodeList = "";
        String barCodeQtyList = "";
        for (DispatchListDetailData dataDetail : dataDetailList) {
            currentQty  = Double.parseDouble(dataDetail.getCurrentQty());
            // Any detail at zero or below aborts the whole submission before the service is
            // called.
            if (currentQty > 0) {
                if (barCodeList.equals("")) {
                    barCodeRowList += dataDetail.getVouchRow();
                    barCodeList += dataDetail.getLotNO() ;
                    barCodeQtyList += currentQty;
                }
                else {
                    barCodeRowList += "," + dataDetail.getVouchRow();
                    barCodeList += "," + dataDetail.getLotNO();
                    barCodeQtyList += "," + currentQty;
                }
            }
            else {
                ErrorMsg = "本次提交数量为0，请确认后再提交";
                handler.sendEmptyMessage(99);
                return;
            }
        }

        Map <String, String> ParaNameValue = new HashMap<String, String>();
        ParaNameValue.put("POCode", transNo.getText().toString().trim());
        ParaNameValue.put("PORowList", poRowList);
        ParaNameValue.put("POQtyList", poQtyList);
        ParaNameValue.put("BarCodeRowList", barCodeRowList);
        ParaNameValue.put("BarCodeList", barCodeList);
        ParaNameValue.put("BarCodeQtyList", barCodeQtyList);
        ParaNameValue.put("userCode", "demo");
        ParaNameValue.put("userName", "开发者");
        ParaNameValue.put("workPoint", "01");
        ParaNameValue.put("Type", "发");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("DispatchOut", ParaNameValue);
            if (result != null && result.length() != 0) {
                applicationModel= new Gson().fromJson(result, ApplicationModel.class);
                // The code is parsed as an int, so a non-numeric code throws and is reported
                // through code 99.
                if (Integer.parseInt(applicationModel.getCode())==0) {
                    // The reply text alone decides between the whole-order message and the partial
                    // one.
                    if (applicationModel.getMsg().equals("整单出库成功"))
                        ErrorMsg = "整单出库成功!" ;
                    else
                        ErrorMsg = "出库成功!" ;
                    // Code 6 runs clear on the main thread and then shows ErrorMsg.
                    handler.sendEmptyMessage(6);
                } else {
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                }
            }
        } catch (Exception e) {
            ErrorMsg = e.getMessage() ;
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Setting the fields to "" fires their watchers with empty text, so no lookup is started.
     */
    private void clear() {
        transNo.setText("");
        barCode.setText("");
        outQty.setText("");
        transNo.requestFocus();
        dataList.clear();
        dataDetailList.clear();

        // The table is shown with one blank row in place of an empty list.
        DispatchListData data = new DispatchListData();
        data.setVouchRow("");
        data.setINVCode("");
        data.setINVName("");
        data.setINVSTD("");
        data.setQuantity("");
        data.setHasQuantity("");
        data.setCurrentQty("");
        data.setINVUOM("");
        data.setORDERNO("");
        data.setBatch("");
        data.setWHCode("");

        // columns comes from the last gridBarCode; it is already set here because a submit needs
        // loaded order rows.
        tableData = new TableData <DispatchListData>("销售发货", Collections.singletonList(data), columns);
        smartTable.setTableData(tableData);
    }

    /**
     * The worker thread does not wait for either button; Cancel only moves focus back to the
     * barcode field.
     */
    private void MessageBoxOKCancel(String sMsg) //先进先出弹出框
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // A null listener just closes the dialog.
        builder.setPositiveButton("确定",null);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                barCode.requestFocus();
            }
        });
        builder.setMessage(sMsg);
        builder.setTitle("先进先出提示");
        builder.show();
    }

    /**
     * OK-only prompt for a lot that CanOut refused; the scan was already stopped before this
     * dialog appears.
     */
    private void MessageBoxOK(String sMsg) //先进先出弹出框
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定",null);
        builder.setMessage(sMsg);
        builder.setTitle("先进先出提示");
        builder.show();
    }

}
