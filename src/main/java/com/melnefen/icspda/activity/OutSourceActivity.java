/*
 * Runs the outsourced material issue screen. Scanning an order number checks it on a web service
 * and loads its rows into a table. Scanning a lot barcode runs a first-in-first-out check, matches
 * the lot to a row and proposes a quantity. Confirming spreads that quantity over the matching
 * rows and records per-lot detail entries, and the OK button sends every lot and quantity in one
 * call. Network calls run on new threads and report back through the Handler by message code,
 * passing text in ErrorMsg or the message object. The row list and the detail list are shared
 * state, tied together by item code and row number.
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
import com.melnefen.icspda.entity.LotDetail;
import com.melnefen.icspda.entity.OutSourceData;
import com.melnefen.icspda.entity.OutSourceDetailData;
import com.melnefen.icspda.entity.PoStockReturnData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.BaseDialog;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 委外发料
 */
public class OutSourceActivity extends AppCompatActivity {
    private TextView tvMsg;
    private SmartTable smartTable;
    private SmartTable smartDetailTable;
    /**
     * transNo holds the order number, barCode the scanned lot, and outQty the quantity to issue;
     * each scan box starts a worker thread whenever its text becomes non-empty.
     */
    private EditText transNo,barCode,outQty;
    private Button btnConfirm,btnDel,btnOk;
    private RadioButton rbIn,rbOut;
    /**
     * dataList holds the rows of the loaded order. gridBarCode replaces it with a new list, and
     * clear() leaves one blank row in it.
     */
    private List<OutSourceData> dataList;
    /**
     * columns is first built in gridBarCode, and the delete button and clear() reuse it when they
     * rebuild the table.
     */
    private List<Column> columns;
    private TableData<OutSourceData> tableData;

    /**
     * The value 999 means no row is selected, and the delete button checks for it; a row click or
     * the confirm button's row match sets it.
     */
    private int selectRowIndex=999;
    /**
     * Only a single row click sets these two values, and the delete button needs both before it
     * removes anything.
     */
    private String selectRowInvCode="",selectRowVouchNo="";
    /**
     * GetLotData sets LotQty to the most the current lot may issue, which is the smaller of the
     * lot's remaining stock and the rows' remaining plan; the confirm button refuses more than
     * that and fills PlanQty from the row it matches.
     */
    private Double LotQty,PlanQty;
    /**
     * These four values are the key of the last accepted lot: item, order number, batch and
     * warehouse. GetLotData sets them, and the confirm button uses them to find the rows to fill.
     */
    private String PNo, InvCode, Batch, WhCode;

    private PoStockReturnData[] poData;
    /**
     * Holds the parsed reply for the last scanned lot, which can list more than one lot.
     */
    private LotDetail[] lotDetails;

    /**
     * Holds one entry per lot and row with the quantity taken from that lot; the submit call sends
     * these entries.
     */
    private List<OutSourceDetailData> dataDetailList;

    private String result,isExist;//服务端返回的信息

    private ApplicationModel applicationModel;//服务端返回的调用结果

    /**
     * Carries text from a worker thread to the handler: error text, success text, or a quantity to
     * show.
     */
    private String ErrorMsg="";


    /**
     * Stores the times of the two most recent row clicks, and the row listener reads them to tell
     * a double click from a single one.
     */
    private long[] mHits=new long[2];

    /**
     * Created on the UI thread with no explicit Looper, so it handles messages there. Worker
     * threads set ErrorMsg first, then post a code, and every view update happens here. Codes: 0
     * order loaded, 1/3/99 error text, 4 barcode accepted, 5 quantity recorded, 6 submitted, 7 read
     * the scanned lot, 11 fill quantity box, 92/93 first-in-first-out warnings.
     */
    private Handler handler= new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch(msg.what)
            {
                case 0:
                    // Clears the old lists before gridBarCode replaces dataList with a freshly
                    // parsed one from the reply the message carries.
                    dataList.clear();//先移除本地数据
                    dataDetailList.clear();
                    gridBarCode((String) msg.obj);
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE,"源头单据扫描成功!");
                    break;

                case 1:
                    transNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg,Color.RED,ErrorMsg);
                    break;

                case 3 :
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
                case 4 :
                    // The quantity box and confirm button open only once a lot is accepted, and
                    // the barcode focus listener closes them again on the next scan.
                    outQty.setEnabled(true);
                    btnConfirm.setEnabled(true);
                    outQty.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "条码扫描成功!");
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "退货数量记录成功!");
                    break;
                case 6:
                    // After a submit succeeds, clear() empties both lists and fields before the
                    // success text is shown.
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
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
                    // This code carries a quantity to show, not an error.
                    outQty.setText((String) msg.obj);
                    break;

                case 92 :
                    // CanOut sends this code and still returns true, so message 7 follows and the
                    // lot is read anyway; this dialog's buttons only close it or put focus back on
                    // the barcode box.
                    MessageBoxOKCancel("该批次不是最早入库的批次,确定用此条码出库吗?");
                    break;

                case 93:
                    // This case comes with CanOut returning false, so the lot is not read at all.
                    MessageBoxOK("该批次不是最早入库的批次,且做了先进先出的限制,请扫描最早的批次!");
                    break;

                case 99 :
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;

            }

        }
    };




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outsource);
        bindView();
    }

    //绑定视图
    private void bindView(){
        setTitle("委外发料");
        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        transNo=findViewById(R.id.et_transferNo);
        barCode=findViewById(R.id.et_barcode);
        outQty=findViewById(R.id.et_outQty);
        btnConfirm=findViewById(R.id.btn_confirm);
        btnDel=findViewById(R.id.btn_del);
        btnOk=findViewById(R.id.btn_ok);
        rbIn=findViewById(R.id.rbIn);
        rbOut=findViewById(R.id.rbOut);
        //禁用系统键盘
        HelpUtil.disableShowSoftInput(transNo);
        HelpUtil.disableShowSoftInput(barCode);

        dataList=new ArrayList<>();
        dataDetailList=new ArrayList<>();
        // Every non-empty change, each typed character included, starts its own thread. The
        // synchronized check runs those threads one after another, and each reads the box text at
        // the moment it runs.
        transNo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
                // clear() sets the text to an empty string, which fails this length test and so
                // starts no web call.
                if(arg0.toString().length()>0)
                {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckOutSourceCode();
                        }
                    });
                    thread.start();
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before,int count) {

            }
        });
        barCode.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable arg0) {
                // A new barcode starts the lot check on a worker thread, and focus already sits
                // here, so the quantity box is locked until the lot is accepted.
                if(arg0.toString().length()>0)
                {
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForOutSource();
                        }
                    });
                    thread.start();



                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }
            public void onTextChanged(CharSequence s, int start, int before,int count) {

            }
        });

        //当条码获得焦点后，不允许录入退货数量
        barCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus comes back here after a rejected lot, a recorded quantity or a cancelled
                // first-in-first-out prompt, so each of those locks quantity entry again.
                if(hasFocus)
                {
                    outQty.setEnabled(false);
                    btnConfirm.setEnabled(false);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Double CurrentQty=0.0,HasQty=0.0;
                // An empty quantity is refused here; text that is not a number reaches
                // Double.parseDouble below.
                if(outQty.getText().toString().trim().equals(""))
                {
                    HelpUtil.SetMsg(tvMsg, Color.RED,"请输入出库数量");
                    return;
                }
                // In return mode the checks and the recording are skipped, and only message 5 is
                // sent; the return itself happens in GetLotData when the lot is scanned.
                if(rbIn.isChecked())
                {
                    // LotQty is the cap GetLotData worked out for the accepted lot, so the entered
                    // quantity cannot go over the lot's remaining share.
                    if(Double.parseDouble(outQty.getText().toString().trim())>LotQty)
                    {
                        HelpUtil.SetMsg(tvMsg,Color.RED,"出库数量不能大于条码数量");
                        return;
                    }
                    //判断当前输入数量是否超发

                    for(int i=0;i<dataList.size();i++)
                    {
                        OutSourceData data=dataList.get(i);
                        if(data.getINVCode().equalsIgnoreCase(InvCode)
                                && data.getORDERNO().equalsIgnoreCase(PNo)
                                && data.getcBatch().equalsIgnoreCase(Batch)
                                && data.getWHCode().equalsIgnoreCase(WhCode))
                        {
                            CurrentQty+=Double.parseDouble(data.getCurrentQty());
                            PlanQty=Double.parseDouble(data.getQuantity());
                            HasQty+=Double.parseDouble(data.getHasQuantity());
                            selectRowIndex=i;
                            HelpUtil.ChangeRowBackgroundColor(smartTable,selectRowIndex);
                            break;
                        }
                    }
                    // Example: a plan of 100 with 60 already issued and 30 in this session allows
                    // no more than 10, so entering 20 gives 30+20+60=110, which is over 100 and
                    // refused.
                    if(CurrentQty+Double.parseDouble(outQty.getText().toString().trim())+HasQty>PlanQty)
                    {
                        HelpUtil.SetMsg(tvMsg, Color.RED,"当前条码数量不能大于计划数量!");
                        return;
                    }
                    // SetMainTableQty spreads the quantity over the rows with this key and adds
                    // one detail entry per row it fills. DetailSum then merges those entries into
                    // the zero-quantity entry that GetLotData added for the same lot.
                    SetMainTableQty(Double.parseDouble(outQty.getText().toString().trim()),InvCode,PNo,Batch,WhCode);

                    DetailSum();//合计明细表
                }
                handler.sendEmptyMessage(5);
            }
        });

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The delete needs a table, a clicked row index, and the item code and row
                    // number saved by the last single click.
                    if(tableData == null || selectRowIndex == 999
                            || TextUtils.isEmpty(selectRowInvCode)
                            || TextUtils.isEmpty(selectRowVouchNo)
                    ){
                        HelpUtil.SetMsg(tvMsg, Color.RED, "尚未扫入任何条码!");
                        return;
                    }
                    // Removes the row at the index saved by the last click; the detail entries for
                    // that item and row number are dropped below.
                    dataList.remove(selectRowIndex);
                    //遍历本地明细表将所有满足该物料的记录移除
                    Iterator<OutSourceDetailData> detailIterator=dataDetailList.iterator();
                    while(detailIterator.hasNext())
                    {
                        OutSourceDetailData dData=detailIterator.next();
                        // Drops every detail entry for this item on the selected row, not only
                        // entries for a single lot.
                        if(dData.getINVCODE().equals(selectRowInvCode) && dData.getVouchRow().equals(selectRowVouchNo))
                        {
                            detailIterator.remove();
                        }
                    }

                    // The table is rebuilt from the changed list with the same columns.
                    tableData = new TableData<OutSourceData>("委外发料", dataList, columns);
                    smartTable.setTableData(tableData);
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料编码:"+selectRowInvCode+",移除成功!");
                    // Clearing the code and the index makes the next press fail the guard until
                    // another row is clicked.
                    selectRowInvCode="";
                    selectRowIndex=999;
                } catch (Exception e) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, e.getMessage());
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This only needs at least one row; the submit then runs on a worker thread and
                // answers through the handler.
                if(dataList.size()<=0)
                {
                    HelpUtil.SetMsg(tvMsg,Color.RED,"请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialOutSource();
                    }
                });
                thread.start();
            }
        });
    }

    //源头单据关联性检查
    private synchronized void CheckOutSourceCode(){
        // Runs on a worker thread: this call checks that the order exists, then
        // IsExistForOutSource checks whether it was already issued, and message 0 goes out only
        // when both pass.
        Map<String,String> instanceParameters = new HashMap<>();//实例化外Map对象
        instanceParameters.put("VouchCode",transNo.getText().toString());//入参名称，对应的值
        // The same work point code is sent with every web call on this screen.
        instanceParameters.put("WorkPointCode","01");//入参名称，对应的值
        try {
            result="";
            result = WebServiceUtil.GetWSReturnInfo("CheckOutSourceCode", instanceParameters);
            // "[{}]" is how the service reports no match. result goes with message 0, which has
            // gridBarCode parse it. That is why the next check stores its answer in isExist and
            // not in result.
            if(!result.equals("[{}]"))
            {
                IsExistForOutSource();
            } else {
                ErrorMsg = "源头单据不存在!";
                handler.sendEmptyMessage(99);
            }
        }catch (Exception e){
            ErrorMsg=e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //源头单据是否存在扫描单据
    private void IsExistForOutSource(){
        // Called from CheckOutSourceCode, so it runs on the same worker thread and under the same
        // lock.
        Map<String,String> instanceParameters = new HashMap<>();//实例化外Map对象
        instanceParameters.put("VouchCode",transNo.getText().toString());//入参名称，对应的值
        instanceParameters.put("WorkPointCode","01");//入参名称，对应的值
        try {
            isExist="";
            isExist = WebServiceUtil.GetWSReturnInfo("isexsistForOutSource", instanceParameters);
            // A reply of "1" means the order has already been issued by scanning; any other reply
            // lets the load go on.
            if(isExist.equals("1"))
            {
                ErrorMsg="该委外领料单已扫码出库，不能重复扫描!";
                handler.sendEmptyMessage(99);
            } else {
                // Passes the order reply that the caller stored in result to the main thread,
                // where gridBarCode parses it.
                handler.obtainMessage(0, result).sendToTarget();
            }
        }catch (Exception e){
            ErrorMsg=e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**扫描到传递单号后，显示物料信息
     *
     */
    private void gridBarCode(String result)
    {
        //将返回的数据结构解析为集合
        Gson gson=new Gson();
        // Gson builds a new list here, so the list cleared by message 0 is the old one and this
        // one takes its place.
        dataList = gson.fromJson(result, new TypeToken<ArrayList<OutSourceData>>(){}.getType());

        //表格的简单使用
        HelpUtil.InitSmartTable(smartTable,getApplicationContext());
        columns=new ArrayList<>();
        // Each column's second argument is the OutSourceData field name that SmartTable reads for
        // that column.
        columns.add(new Column<>("序号","VouchRow"));
        columns.add(new Column<>("物料编码","INVCode"));
        columns.add(new Column<>("物料名称","INVName"));
        columns.add(new Column<>("规格型号","INVSTD"));
        columns.add(new Column<>("计划数量","Quantity"));
        columns.add(new Column<>("已发数量","HasQuantity"));
        columns.add(new Column<>("本次数量","CurrentQty"));
        columns.add(new Column<>("单位","INVUOM"));
        columns.add(new Column<>("项目号","ORDERNO"));
        columns.add(new Column<>("批次","cBatch"));
        columns.add(new Column<>("仓库","WHCode"));

        // Only tables built here get this row listener; the tables rebuilt by the delete button
        // and clear() set none.
        tableData = new TableData<>("委外发料",dataList,columns);
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<OutSourceData>() {
            @Override
            public void onClick(Column column, OutSourceData o, int i, int i1) {
                //实现数组向左移位操作
                System.arraycopy(mHits, 1, mHits, 0, mHits.length-1);
                mHits[mHits.length-1]= SystemClock.uptimeMillis();
                // Example: clicks at 1000 ms and 1300 ms leave mHits as [1000, 1300], and 1000 is
                // at least 1300-500, so this is a double click. Clicks at 1000 and 1700 fail the
                // test and count as a single click. The first click of a double click still runs
                // the single-click branch.
                if(mHits[0]>=(SystemClock.uptimeMillis()-500))
                {
                    //双击行事件
                    showSMTableDialog(o.getINVCode(),o.getVouchRow());
                }else{
                    //单击行事件
                    HelpUtil.ChangeRowBackgroundColor(smartTable,i1);
                    smartTable.invalidate();
                    // These three values are what the delete button reads.
                    selectRowIndex=i1;//选中行
                    selectRowInvCode=o.getINVCode();
                    selectRowVouchNo=o.getVouchRow();
                    HelpUtil.SetMsg(tvMsg,Color.RED,"当前选中第"+i1+"行,物料编码为:"+o.getINVCode());
                }
            }
        });
        smartTable.setTableData(tableData);
    }

    //双击展示对话框
    private void showSMTableDialog(String invCode,String VouchRow){
        // After DetailSum there is one entry per lot for the row, and a lot scanned but never
        // confirmed shows with a zero quantity.
        List<OutSourceDetailData> dFormList=new ArrayList<>();
        //遍历表体
        for(OutSourceDetailData dData:dataDetailList)
        {
            if(dData.getVouchRow().equals(VouchRow) && dData.getINVCODE().equals(invCode)){
                dFormList.add(dData);
            }
        }
        View view= View.inflate(OutSourceActivity.this,R.layout.detialinfo,null);
        smartDetailTable=view.findViewById(R.id.detailTable);
        // The detail table is set up each time the dialog opens, since the view is inflated anew.
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);

        smartDetailTable.setData(dFormList);
        new BaseDialog.Builder(OutSourceActivity.this)//this表示在Activity或是Fragment 中弹出
                .setFillWidth(true)//设置宽度是否充满
                .setContentView(view)
                .create()
                .show();
    }

    //验证条码是否可以出库（先进先出）
    private synchronized void CheckLotNoForOutSource()
    {
        // Runs on a worker thread and under the same lock style as the order check, so overlapping
        // scans wait for each other.
        Map<String,String> instanceParameters = new HashMap<>();//实例化外Map对象
        instanceParameters.put("BarCode", barCode.getText().toString());//入参名称，对应的值
        instanceParameters.put("WorkPointCode", "01");//入参名称，对应的值
        try {
            result="";
            // This call reuses the shared result field, so the order reply stored there earlier is
            // replaced; that reply has already been handed to message 0 by then.
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForOutSource", instanceParameters);
            // "[{}]" is how the service reports that the barcode does not exist.
            if(result.equals("[{}]"))
            {
                ErrorMsg="条码不存在!";
                handler.sendEmptyMessage(3);
            } else {
                      // GetLotData runs on the main thread, where the rows are changed, and only for
                      // a lot that CanOut lets go out.
                      if(CanOut()){
                          handler.obtainMessage(7, result).sendToTarget();
                      }
            }
        } catch(Exception e) {
            ErrorMsg=e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //先进先出检查
    private boolean CanOut(){
        Map<String,String> instanceParameters = new HashMap<>();
        // The parameter names here are spelled differently from the other calls, and each must
        // match what its own service method expects.
        instanceParameters.put("LotNO", barCode.getText().toString());//入参名称，对应的值
        instanceParameters.put("workPoint", "01");//入参名称，对应的值
        try {
            String flag=WebServiceUtil.GetWSReturnInfo("CanOut",instanceParameters);
            // "2" means an earlier batch exists and asks the user to confirm. "3" means an earlier
            // batch exists and the rule is enforced, so the user is told and the lot is not taken.
            if(flag.equals("2")){
                handler.sendEmptyMessage(92);
            }
            if(flag.equals("3")){
                handler.sendEmptyMessage(93);
                return false;
            }
        } catch (Exception e) {
            ErrorMsg=e.getMessage();
            handler.sendEmptyMessage(99);
            return false;
        }
        // Any flag other than "3", "2" included, and a reply with no error let the lot through to
        // GetLotData.
        return true;
    }

    //扫描条码后接收返回的条码信息，并设置数量
    private void GetLotData(String result)
    {
        // Issue mode: the lot must match a row, must not be scanned twice, and gets a proposed
        // quantity.
        if(rbIn.isChecked())
        {
            //解析出库条码集合
            Gson gson = new Gson();
            // The reply can list several lots, and each one is checked in turn; a failure returns
            // partway, leaving the entries already added for earlier lots.
            lotDetails = gson.fromJson(result, LotDetail[].class);
            int isFound=0;
            int isSameLotInDetail=0;
            String vouchRow="";
            //1.判断扫描条码的物料或/项目/批次是否在单据中
            for(LotDetail lotDetail:lotDetails){
                // Entries with no lot number are skipped.
                if(TextUtils.isEmpty(lotDetail.getLotNo())){
                    continue;
                }
                for(int i=0;i<dataList.size();i++)
                {
                    OutSourceData data=dataList.get(i);
                    // The match is exact on item, batch (the lot's vendor lot number), order
                    // number and warehouse, and vouchRow takes the first row that matches.
                    if(data.getINVCode().equals(lotDetail.getInvCode())
                            && data.getcBatch().equals(lotDetail.getVenderLotNo())
                            && data.getORDERNO().equals(lotDetail.getOrderNo())
                            && data.getWHCode().equals(lotDetail.getWHCode()))
                    {
                        vouchRow=data.getVouchRow();
                        isFound=1;
                        break;
                    }
                }

                for(OutSourceDetailData dData:dataDetailList)
                {
                    // If the barcode text equals this lot's number, the check below returns at
                    // once, so this flag only stays set when the scanned text differs from the lot
                    // number.
                    if(barCode.getText().toString().toUpperCase().equals(dData.getLotNO().toUpperCase())){
                        isSameLotInDetail=1;
                    }
                    // The same lot already in the detail list is refused, with the comparison
                    // ignoring case.
                    if(dData.getLotNO().toUpperCase().equals(lotDetail.getLotNo().toUpperCase()))
                    {
                        ErrorMsg="条码已经扫入，请勿重复扫描!";
                        handler.sendEmptyMessage(3);
                        return;
                    }
                }

                if(isFound==0)
                {
                    ErrorMsg="条码对应的物料/项目号/批次/仓库与委外订单号不符!";
                    handler.sendEmptyMessage(3);
                    return;
                }

                //判断要不要加一行本地明细表
                if(isSameLotInDetail==0){
                    OutSourceDetailData dData=new OutSourceDetailData();
                    dData.setVouchRow(vouchRow);
                    dData.setLotNO(lotDetail.getLotNo());
                    dData.setINVCODE(lotDetail.getInvCode());
                    dData.setINVNAME(lotDetail.getInvName());
                    dData.setLotQty(lotDetail.getLotQty()+"");
                    dData.setCurrentQty("0.00");
                    dData.setTransferNO(transNo.getText().toString().trim());
                    dData.setOrderNO(lotDetail.getOrderNo());
                    dData.setVenderLotNO(lotDetail.getVenderLotNo());
                    dataDetailList.add(dData);
                }

                ErrorMsg=lotDetail.getLotQty()+"";
                // The quantity box first shows the lot's full quantity, and message 11 below
                // replaces it with the allowed quantity.
                handler.obtainMessage(11, ErrorMsg).sendToTarget();

                Double sumQuantity=0.0,sumCurrentQuantity=0.0,sumHasQuantity=0.0;
                //2.根据用户扫码的物料，判断目前有没有超发
                for(OutSourceData data:dataList)
                {
                    if(data.getINVCode().toUpperCase().equals(lotDetail.getInvCode().toUpperCase())
                            && data.getORDERNO().toUpperCase().equals(lotDetail.getOrderNo().toUpperCase())
                            && data.getcBatch().toUpperCase().equals(lotDetail.getVenderLotNo().toUpperCase())
                             )
                    {
                        sumQuantity+=Double.parseDouble(data.getQuantity());
                        sumHasQuantity+=Double.parseDouble(data.getHasQuantity());
                        sumCurrentQuantity+=Double.parseDouble(data.getCurrentQty());
                    }
                }
                //sumQuantity:计划数量 ； sumHasQuantity:已发数量 ；  sumCurrentQuantity:此次出库数量
                Double LessQty = sumQuantity - sumHasQuantity - sumCurrentQuantity;

                //3.通过2步骤获取的数据，判断是否允许扫描此条码
                if (dataDetailList != null && dataDetailList.size() > 0)
                {
                    Double localsumCurrentQuantity = 0.0;
                    // Adds up what this session has already taken from the same lot.
                    for (OutSourceDetailData dData : dataDetailList)
                    {
                        if (dData.getLotNO().toUpperCase().equals(lotDetail.getLotNo().toUpperCase()))
                        {
                            localsumCurrentQuantity += Double.parseDouble(dData.getCurrentQty());
                        }
                    }
                    if (lotDetail.getLotQty() == 0)
                    {
                        ErrorMsg = "条码库存为零,请确认!";
                        // Takes back the placeholder detail added above, so it does not block the submit.
                        if (isSameLotInDetail == 0) dataDetailList.remove(dataDetailList.size() - 1);
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    // Example: a lot of 50 with 10 already taken locally leaves 40, and with
                    // LessQty at 30 the cap LotQty becomes 30.
                    lotDetail.setLotQty(lotDetail.getLotQty() - localsumCurrentQuantity);//条码数-当前条码本地合计
                    LotQty = LessQty > lotDetail.getLotQty() ? lotDetail.getLotQty() : LessQty;

                    if (LotQty == 0)
                    {
                        ErrorMsg = "当前扫描的物料已领完!";
                        // As with zero stock, the placeholder just added is taken back.
                        if (isSameLotInDetail == 0) dataDetailList.remove(dataDetailList.size() - 1);
                        handler.sendEmptyMessage(3);
                        return;
                    }
                    ErrorMsg = LotQty +"";
                    handler.obtainMessage(11, ErrorMsg).sendToTarget();
                    // Saves the lot's key, which the confirm button uses to find the rows.
                    InvCode=lotDetail.getInvCode();
                    PNo=lotDetail.getOrderNo();
                    Batch=lotDetail.getVenderLotNo();
                    WhCode=lotDetail.getWHCode();
                }
            }
            // Sent once the loop over the reply's lots ends without a rejection, which opens
            // quantity entry.
            handler.sendEmptyMessage(4);
        }
        //退货
        else if(rbOut.isChecked())
        {
            if(dataDetailList.size()==0)
            {
                return;
            }
            // In return mode a lot is scanned. Walking backwards keeps the remaining indexes valid
            // when an entry is removed.
            for(int i=dataDetailList.size()-1;i>=0;i--)
            {
                OutSourceDetailData lData=dataDetailList.get(i);
                if(lData.getLotNO().toUpperCase().equals(barCode.getText().toString().toUpperCase()))
                {
                    //删除明细数据
                    for(OutSourceData iData:dataList)
                    {
                        // Takes the entry's quantity off the first row with the same item and row
                        // number whose current quantity is positive, then drops the entry; for
                        // example, a row at 30 with an entry of 10 becomes 20. Entries whose row
                        // has nothing left stay in the list.
                        if(lData.getINVCODE().equals(iData.getINVCode()) && Double.parseDouble(iData.getCurrentQty())>0 && lData.getVouchRow().equals(iData.getVouchRow()))
                        {
                            iData.setCurrentQty(Double.parseDouble(iData.getCurrentQty())-Double.parseDouble(lData.getCurrentQty())+"");
                            dataDetailList.remove(lData);
                            break;
                        }
                    }
                }
            }
        }
    }

    //合计明细表
    private void DetailSum(){
        // Merges entries that share an item code and a lot (ignoring case) and a row number, adding
        // their current quantities into the first one met. For example, A/L1/1 with 10 and A/L1/1
        // with 5 become one entry of 15.
        List<OutSourceDetailData> tempList=new ArrayList<>();
        for(OutSourceDetailData dData:dataDetailList)
        {
            // Each entry is compared with those kept so far; the first one is kept as it is.
            if(tempList.size()>0){
                boolean merged=false;
                for(OutSourceDetailData tData:tempList)
                {
                    if(tData.getINVCODE().toUpperCase().equals(dData.getINVCODE().toUpperCase())
                            && tData.getVouchRow().equals(dData.getVouchRow())
                            && tData.getLotNO().equalsIgnoreCase(dData.getLotNO()))
                    {
                        // Quantities are stored as text, so they are parsed, added and written
                        // back as text.
                        tData.setCurrentQty(Double.parseDouble(tData.getCurrentQty())+Double.parseDouble(dData.getCurrentQty())+"");
                        merged=true;
                        break;
                    }
                }
                if(!merged){
                    tempList.add(dData);
                }
            }else{
                tempList.add(dData);
            }

        }
        // The merged list replaces the field, and the kept entries are the same objects as before
        // the merge.
        dataDetailList=tempList;
    }

    //将本次扫描的条码数量填入主视图当前数量
    private void SetMainTableQty(Double SetQty,String InvCode,String PNo,String Batch,String WhCode)
    {
        // LocalLotQty is the part of the quantity not yet placed, and it goes down as rows are
        // filled.
        Double LocalLotQty=SetQty;
        for(int i=0;i<dataList.size();i++)
        {
            OutSourceData data=dataList.get(i);
            String vInvCode = data.getINVCode();
            Double Mqty = Double.parseDouble(data.getQuantity());//计划数量
            Double Hqty = Double.parseDouble(data.getHasQuantity());//已发数量
            Double Cqty = Double.parseDouble(data.getCurrentQty());//本次数量
            // Rows are matched on the four key fields joined into one string and compared exactly,
            // while the confirm button's own row search ignores case.
            String Data_key = data.getINVCode() + data.getORDERNO()+
                    data.getcBatch() + data.getWHCode();
            String GridKey = InvCode + PNo + Batch + WhCode;

            if(Data_key.equals(GridKey))
            {
                // This branch runs when the quantity is more than the row's remaining plan (plan -
                // issued - current) and both are non-zero.
                if(LocalLotQty>(Mqty-Hqty-Cqty) && (Mqty - Hqty - Cqty)!=0 && LocalLotQty!=0)
                {
                    // isLastRow ends at 0 when a later row of the same item exists. The row is
                    // then filled to its plan and the rest carries on; otherwise this last row takes
                    // it all.
                    int isLastRow=1;
                    for(int y=0;y<dataList.size();y++)
                    {
                        OutSourceData LocalData=dataList.get(y);
                        if(LocalData.getINVCode().equals(vInvCode)){
                            if(y>i){
                                isLastRow=0;
                            }
                        }
                    }
                    OutSourceDetailData nData=new OutSourceDetailData();
                    if(isLastRow==0){
                        // Example: a row with 30 left and 50 to place, with a later row of the
                        // same item, gets +30 and an entry of 30, and 20 carries on to the next
                        // matching row.
                        LocalLotQty=LocalLotQty-(Mqty - Hqty - Cqty);
                        data.setCurrentQty((Cqty+(Mqty - Hqty - Cqty)) +"");
                        nData.setCurrentQty((Mqty - Hqty - Cqty)+"");
                    }else{
                        // With no later row of the same item, this row takes the whole remaining
                        // quantity, even past its plan.
                        data.setCurrentQty((Cqty+LocalLotQty) +"");
                        nData.setCurrentQty(LocalLotQty+"");

                    }
                    nData.setLotNO(barCode.getText().toString().trim());
                    nData.setINVCODE(data.getINVCode());
                    nData.setINVNAME(data.getINVName());
                    // The entry's lot quantity records the cap LotQty set by GetLotData, not the
                    // lot's stock.
                    nData.setLotQty(LotQty.toString());
                    nData.setVouchRow(data.getVouchRow());
                    nData.setTransferNO(transNo.getText().toString().trim());
                    dataDetailList.add(nData);
                }else if(LocalLotQty<=(Mqty-Hqty) && LocalLotQty!=0 && (Mqty-Hqty-Cqty)!=0)
                {
                    data.setCurrentQty((Cqty+LocalLotQty) +"");
                    OutSourceDetailData nData=new OutSourceDetailData();
                    nData.setLotNO(barCode.getText().toString().trim());
                    nData.setINVCODE(data.getINVCode());
                    nData.setINVNAME(data.getINVName());
                    nData.setLotQty(LotQty.toString());
                    nData.setVouchRow(data.getVouchRow());
                    nData.setTransferNO(transNo.getText().toString().trim());
                    nData.setCurrentQty(LocalLotQty+"");
                    dataDetailList.add(nData);
                    // Setting LocalLotQty to zero makes later rows with the same key fail both
                    // tests, so nothing is placed twice.
                    LocalLotQty=0.0;
                }
            }
        }
    }


    /**
     * 传递进来的参数：
     * （1）VounchCode：传递单号
     * （2）BarCodeList：条码列表
     * （3）BarCodeQtyList：条码数量列表
     * （4）userCode：用户编码
     * （5）userName：用户名称
     * （6）workPoint：工作站点
     * （7）Type："发"表示材料出库
     */
    //提交代码
    private synchronized void MaterialOutSource(){
        // Builds two comma-joined lists in the same order, one of lot numbers and one of
        // quantities, for example "L1,L2" and "10.0,5.0".
        String BarCodeList="",QtyList="";
        Double tempQty=0.0;
        for(OutSourceDetailData dData:dataDetailList)
        {
            tempQty=Double.parseDouble(dData.getCurrentQty());
            if(tempQty>0)
            {
                if(BarCodeList.equals(""))
                {
                    BarCodeList+=dData.getLotNO();
                    QtyList+=tempQty;
                }else{
                    BarCodeList+=","+dData.getLotNO();
                    QtyList+=","+tempQty;
                }
            }else{
                ErrorMsg="本次提交数量为0，请确认后再提交";
                handler.sendEmptyMessage(99);
                return;
            }

        }
        Map<String,String> instanceParameters = new HashMap<>();//实例化外Map对象
        instanceParameters.put("VounchCode", transNo.getText().toString().trim());//入参名称，对应的值
        instanceParameters.put("BarCodeList", BarCodeList);//入参名称，对应的值
        instanceParameters.put("BarCodeQtyList", QtyList);//入参名称，对应的值
        // The user code and name are sent as fixed values.
        instanceParameters.put("userCode","demo" );//入参名称，对应的值
        instanceParameters.put("userName","开发者");//入参名称，对应的值
        instanceParameters.put("workPoint","01");//入参名称，对应的值
        instanceParameters.put("Type", "发");//入参名称，对应的值
        try {
            result="";
            result = WebServiceUtil.GetWSReturnInfo("MaterialOutSource", instanceParameters);
            // A null or empty reply sends no message, so the screen keeps its current state.
            if(result!=null && result.length()!=0)
            {
                Gson gson=new Gson();
                applicationModel=gson.fromJson(result,ApplicationModel.class);
                // A code of "0" means success, and the message text, compared exactly, picks which
                // success text to show; a code that is not a number throws and ends up as message
                // 99.
                if( Integer.parseInt(applicationModel.getCode())==0){
                    if(applicationModel.getMsg().equals("整单出库成功"))
                    {
                        ErrorMsg="整单出库成功!";
                    }else{
                        ErrorMsg="出库成功!";
                    }
                    handler.sendEmptyMessage(6);//清空一下数据
                }else{
                    ErrorMsg=applicationModel.getMsg();
                    // A failure code shows the service's message and puts focus back on the
                    // barcode box.
                    handler.sendEmptyMessage(3);
                }
            }
        } catch(Exception e) {
            ErrorMsg=e.getMessage();
            handler.sendEmptyMessage(99);
        }

    }

    //清空条码信息，并生成第一行数据
    private void clear()
    {
        // Setting these boxes to empty text fires their watchers, and the empty-text guard keeps
        // them from starting web calls.
        transNo.setText("");
        barCode.setText("");
        outQty.setText("");
        transNo.requestFocus();

        dataList.clear();
        dataDetailList.clear();

        // The blank row keeps one empty line in the table, so dataList has size 1 after a clear.
        OutSourceData tempinvdata = new OutSourceData();
        tempinvdata.setVouchRow("");
        tempinvdata.setINVCode("");
        tempinvdata.setINVName("");
        tempinvdata.setINVSTD("");
        tempinvdata.setQuantity("");
        tempinvdata.setHasQuantity("");
        tempinvdata.setCurrentQty("");
        tempinvdata.setINVUOM("");
        tempinvdata.setORDERNO("");
        tempinvdata.setcBatch("");
        tempinvdata.setWHCode("");
        dataList.add(tempinvdata);

        // Rebuilds the table with the columns made when the order was first loaded.
        tableData = new TableData<OutSourceData>("委外发料",dataList,columns);
        smartTable.setTableData(tableData);
    }

    // 先进先出提示框(确定/取消)
    private void MessageBoxOKCancel(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button has no listener, so it only closes the dialog, and the lot is still being
        // read.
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

    // 先进先出提示框(确定)
    private void MessageBoxOK(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The lot was not read, so the user has to scan a different barcode.
        builder.setPositiveButton("确定", null);
        builder.setMessage(message);
        builder.setTitle("先进先出提示");
        builder.show();
    }

}
