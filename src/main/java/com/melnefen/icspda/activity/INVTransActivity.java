/*
 * Runs a handheld "one-step transfer-in" screen. The operator scans a transfer order number, then
 * a target bin, then lot barcodes. Each scan starts a background thread that calls a web service,
 * and the shared handler applies each reply on the main thread according to its message code. An
 * order lookup fills dataList and the main SmartTable. Each lot scan is matched to an order row,
 * its quantity is spread over matching rows in SetMainTableQty, and detail entries build up in
 * dataDetailList, where DetailSum merges them. The OK button submits comma-joined row, quantity,
 * barcode and bin lists once the summed HasQty plus CurrentQty reaches the summed PlanQty. The
 * web-calling methods are synchronized on the activity, and they share result, ErrorMsg,
 * applicationModel and the two lists with the main thread.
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

public class INVTransActivity extends AppCompatActivity {

    private TextView tvMsg; //提示信息
    private SmartTable smartTable; //物料调拨信息
    private SmartTable smartDetailTable; //物料调拨详情
    private EditText transferNo; //单号
    private EditText toBin;     //目标库位
    private EditText barCode;   //条码
    private Button btnDel; //删除
    private Button btnOk;  //确定
    private RadioButton rbIn,rbOut;
    /**
     * Shared by every web call: each call clears it, fills it with the service reply, then reads
     * it. GetTransferData overwrites it for CheckTransferNo, and GetLotData reads the reply that
     * CheckLotNoForTrans left here.
     */
    private String result;  //返回结果
    private ApplicationModel applicationModel;
    private TableData<ItemLotData> tableData;
    private List<Column> columns;
    /**
     * 999 is the "no row selected" value that btnDel checks for. GetLotData also sets this to the
     * matched row index.
     */
    private int selectRowIndex = 999;
    /**
     * An empty string means nothing is selected. The delete button removes every order row and
     * detail entry that has this code.
     */
    private String selectRowInvCode = "";   //保存选中的物料编码
    private List<ItemLotData> dataList; //物料一览表数据集
    /**
     * Set on a worker thread just before a message is sent. The handler shows it on the main
     * thread.
     */
    private String ErrorMsg = "";   //异常提示
    /**
     * Both warehouse codes come from the last row of the loaded order. ToWhCode is the value that
     * the scanned bin must match.
     */
    private String WhCode;
    private String ToWhCode;
    private List<ItemLotDetailData> dataDetailList; //扫入条码一览表数据集
    private List<LotDetail> lotDetails; //条码返回数据集
    /**
     * Holds a composite key, not a bare item code: InvCode + WHCode + OrderNo + Batch of the lot
     * being processed. SetMainTableQty compares it with the same concatenation built from each
     * row.
     */
    private String InvCode;
    /**
     * The quantity of the current lot that is not yet allocated. SetMainTableQty reduces it as
     * rows take their share.
     */
    private Double LotQty;
    private Double NeedQty;
    /**
     * The two most recent row-click times in uptime milliseconds. They drive the double-click test
     * in the row listener.
     */
    private long[] mHits = new long[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invtrans);
        // Must follow setContentView, because bindView looks up the views of that layout.
        bindView();
    }

    private void bindView() {
        setTitle("一步调入");
        tvMsg = findViewById(R.id.tv_msg);
        smartTable = findViewById(R.id.table);
        transferNo = findViewById(R.id.et_transferNo);
        toBin = findViewById(R.id.et_toBin);
        barCode = findViewById(R.id.et_barCode);
        btnDel = findViewById(R.id.btn_del);
        btnOk = findViewById(R.id.btn_ok);
        rbIn = findViewById(R.id.rbIn);
        rbOut = findViewById(R.id.rbOut);
        HelpUtil.disableShowSoftInput(transferNo);
        HelpUtil.disableShowSoftInput(toBin);
        HelpUtil.disableShowSoftInput(barCode);

        // Both lists exist before any watcher or button can fire, so the delete, OK and barcode
        // checks never meet null lists.
        dataList = new ArrayList<ItemLotData>();
        dataDetailList = new ArrayList<>();
        //单号
        transferNo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
               // Every edit that leaves text present starts a fresh thread. The lookups run one at
               // a time, and each reply is read by the call that fetched it.
               if(editable.toString().length()>0){
                   new Thread(new Runnable() {
                       @Override
                       public void run() {
                           CheckTransferNo();
                       }
                   }).start();
               }
            }
        });
        //目标库位
        toBin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each non-empty edit of the bin field starts a bin check. Clearing the field
                // starts none.
                if(editable.toString().length() > 0){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckStackCode();
                        }
                    }).start();
                }
            }
        });
        //条码
        barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(editable.toString().length() > 0){
                    // A barcode is refused until a bin is present. Message 2 returns focus to the
                    // bin field.
                    if(TextUtils.isEmpty(toBin.getText().toString().trim())){
                        ErrorMsg = "请先扫描目标库位!";
                        handler.sendEmptyMessage(2);
                        return;
                    }
                    // In transfer-in mode, a code already in the detail list is rejected on the
                    // main thread before any network call. The check ignores case and compares
                    // against the trimmed field text. GetLotData later repeats it against the lot
                    // numbers the service returns.
                    if(rbIn.isChecked()){
                        //查询最新返回集合是否相同条码
                        for(ItemLotDetailData m:dataDetailList){
                            if(m.getLotNo().equalsIgnoreCase(barCode.getText().toString().trim())){
                                ErrorMsg = "请勿扫描重复条码!";
                                handler.sendEmptyMessage(3);
                                return;
                            }
                        }
                    }

                    // The lookup runs on a new thread because WebServiceUtil makes a network call.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForTrans();   //查询条码信息
                        }
                    }).start();
                }
            }
        });
        //删除
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    // tableData is null until an order has loaded. Together with the 999 value and
                    // the empty code, this means a row must have been clicked since the last
                    // delete.
                    if(tableData != null && selectRowIndex != 999
                            && !TextUtils.isEmpty(selectRowInvCode)){
                        // Removes every order row with the selected item code, not only the
                        // clicked row.
                        for(Iterator<ItemLotData> it = dataList.iterator(); it.hasNext();){
                            if(it.next().getInvCode().equals(selectRowInvCode)){
                                it.remove();
                            }
                        }
                        //重新定义数据Table
                        tableData = new TableData<ItemLotData>("一步调入", dataList, columns);
                        smartTable.setTableData(tableData);

                        //删除详细信息列表中已选中物料与定义数量的中间计算结果
                        for(Iterator<ItemLotDetailData> it = dataDetailList.iterator(); it.hasNext();){
                            if(it.next().getInvCode().equals(selectRowInvCode)){
                                it.remove();
                            }
                        }
                        HelpUtil.SetMsg(tvMsg,Color.BLUE,"物料编码:"+ selectRowInvCode +",移除成功!");
                        // Resetting the selection makes a second press report that nothing is
                        // scanned.
                        selectRowInvCode = "";
                        selectRowIndex = 999;
                    }else{
                        HelpUtil.SetMsg(tvMsg,Color.RED, "尚未扫入任何条码!");
                    }
                }catch (Exception ex){
                    HelpUtil.SetMsg(tvMsg,Color.RED, ex.getMessage());}
            }
        });
        //确定
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // dataList is empty before an order loads and after clear(), so submitting is
                // blocked in both cases.
                if(dataList.size()<=0){
                    HelpUtil.SetMsg(tvMsg,Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }else{
                        // The completeness check and the submission both run on this worker thread
                        // inside WareHouseTransIn.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                WareHouseTransIn();
                            }
                        }).start();
                    }
            }
        });
    }

    //源单号校验
    public synchronized void CheckTransferNo(){
        // Two calls run in sequence. CheckTransferNo validates the number, and if the reply code
        // is "0", GetTransferData fetches the order rows. Any other code shows the service Msg
        // through message 1 and focuses the order field.
        Map<String,String> map = new HashMap<>();
        map.put("TransferNo", transferNo.getText().toString());
        //固定写死,WorkPointCode = 01
        map.put("WorkPointCode","01");
        try{
            // Clearing first means that if the call throws, result is left empty rather than
            // holding an older reply.
            result = "";//调用webservice方法 返回Json
            result = WebServiceUtil.GetWSReturnInfo("CheckTransferNo", map);
            // An empty or null reply ends the check with no message, so the status line stays
            // unchanged.
            if(result == null || result.length() == 0){
                return;
            }
            //解析Json数据
            Gson g = new Gson();
            applicationModel = g.fromJson(result,ApplicationModel.class);
            if(!applicationModel.getCode().equals("0")){
                ErrorMsg = applicationModel.getMsg();
                handler.sendEmptyMessage(1);
                return;
            }
            // Replaces result with the order rows. On failure GetTransferData posts 99 itself and
            // leaves result empty, so the test below stops before message 0.
            GetTransferData(); //获取物料信息
            if(result == null || result.length() == 0){
                return;
            }
            // The GetTransferData reply travels in the message, so case 0 parses it on the main
            // thread even when another lookup has run since.
            handler.obtainMessage(0, result).sendToTarget();
        }catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //获取物料信息
    private void GetTransferData(){
        // Only stores the reply in result for the caller. Success sends no message here. The key
        // is "workPoint" here, while the other calls send "WorkPointCode".
        Map<String,String> map = new HashMap<>();
        map.put("TransferNo",transferNo.getText().toString());
        //固定写死,WorkPOint = 01
        map.put("workPoint", "01");
        try{
            result = "";//调用webservice方法 返回Json
            result = WebServiceUtil.GetWSReturnInfo("GetTransferData", map);
        }catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //数据绑定
    private void gridBarCode(String result){
        //转换json数据
        Gson gson = new Gson();
        // Runs on the main thread from message 0 and replaces dataList with the parsed rows. An
        // empty JSON array makes the get(size - 1) calls below throw.
        dataList = gson.fromJson(result,new TypeToken<ArrayList<ItemLotData>>(){}.getType());
        //取最新返回的数据得到出入库仓库
        WhCode = dataList.get(dataList.size() - 1).getFromWHCode();
        ToWhCode = dataList.get(dataList.size() -1).getToWHCode();
        //将Table的格式进行初始化
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());
        // The second argument of each Column is the ItemLotData field that SmartTable reads for
        // that column.
        columns = new ArrayList<Column>();
        columns.add(new Column<>("序号", "TransferLine"));
        columns.add(new Column<>("源仓库", "FromWHCode"));
        columns.add(new Column<>("目标仓库", "ToWHCode"));
        columns.add(new Column<>("物料编码", "InvCode"));
        columns.add(new Column<>("物料名称", "InvName"));
        columns.add(new Column<>("规格型号", "InvStd"));
        columns.add(new Column<>("计划数量","PlanQty"));
        columns.add(new Column<>("已发数量","HasQty"));
        columns.add(new Column<>("本次数量","CurrentQty"));
        columns.add(new Column<>("单位","InvUom"));
        columns.add(new Column<>("项目号","OrderNo"));
        columns.add(new Column<>("批次","Batch"));
        //创建table数据
        tableData = new TableData<ItemLotData>("一步调入", dataList, columns);
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<ItemLotData>() {
            @Override
            public void onClick(Column column, ItemLotData value, int col, int rowIndex) {
                //每次都把后面的数据往前移一位，然后把新的数据放到  {@code hit} 里面。
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                //将双击事件单独拿出来，双击事件返回物料编码，打开画面
                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                    showSMTableDialog(value.getInvCode(),value.getTransferLine());
                }else{
                    HelpUtil.ChangeRowBackgroundColor(smartTable,rowIndex);
                    smartTable.invalidate();
                    // Records the selection that the delete button acts on.
                    selectRowIndex = rowIndex;
                    selectRowInvCode = value.getInvCode();
                    HelpUtil.SetMsg(tvMsg,Color.RED,"当前选中第"+rowIndex+"行,物料编码为:"+value.getInvCode());
                }
            }
        });
        smartTable.setTableData(tableData);
    }

    //验证库位条码
    private synchronized void CheckStackCode(){
        // Uses the same pattern as the order check: a reply code of "0" means the bin exists, and
        // its Data must then equal ToWhCode.
        Map<String,String> map = new HashMap<>();
        map.put("StackCode", toBin.getText().toString());
        //固定写死,WorkPointCode = 01
        map.put("WorkPointCode","01");
        try{
            result = "";//调用webservice方法 返回Json
            result = WebServiceUtil.GetWSReturnInfo("CheckStackCode", map);
            if(result == null || result.length() == 0){
                return;
            }
            //解析Json数据
            Gson g = new Gson();
            applicationModel = g.fromJson(result,ApplicationModel.class);
            if(applicationModel.getCode().equals("0")){
                // The bin is accepted only when the returned Data equals ToWhCode, the ToWHCode of
                // the last loaded row. Before a transfer is loaded, ToWhCode is null and every bin
                // fails this test.
                if(applicationModel.getData().equals(ToWhCode)){
                    // Message 5 moves focus to the barcode field. It also shows the same success
                    // text that a recorded scan shows.
                    handler.sendEmptyMessage(5);
                }else{
                    ErrorMsg = "目标库位与源头单据不符，请确认后重新扫描!";
                    handler.sendEmptyMessage(2);
                }
            }else{
                // Any code other than "0" is reported as an unknown bin, whatever Msg the service
                // returns.
                ErrorMsg = "库位条码不存在!";
                handler.sendEmptyMessage(2);
            }
        }catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //技数 双击事件
    private void  showSMTableDialog(String invCode,String transferLine){
        // Collects only the detail entries whose TransferLine and InvCode both match the clicked
        // row. The dialog therefore lists just that line's scanned lots.
        List<ItemLotDetailData> itemDetail = new ArrayList<>();
        for(ItemLotDetailData m:dataDetailList){
            if(m.getTransferLine().equals(transferLine) && m.getInvCode().equals(invCode)){
                itemDetail.add(m);
            }
        }
        // The dialog content is inflated on its own and gets a fresh SmartTable each time. The
        // smartDetailTable field keeps only the most recent one.
        View view = View.inflate(this,R.layout.detialinfo, null);
        smartDetailTable = view.findViewById(R.id.detailTable);
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        smartDetailTable.setData(itemDetail);
        BaseDialog dialog = new BaseDialog.Builder(INVTransActivity.this)
                .setFillWidth(true)
                .setContentView(view)
                .create();
        dialog.show();
    }


    // 条码物料信息获取
    private synchronized void CheckLotNoForTrans(){
        // The reply is checked only for the "[{}]" not-found form. A null reply makes equals
        // throw, which is reported through message 99.
        Map<String,String> map = new HashMap<>();
        map.put("TransNO",transferNo.getText().toString().trim()); //单号
        map.put("BarCode",barCode.getText().toString().trim()); //条码
        map.put("WorkPointCode","01");
        try{
            result = "";//调用webservice方法 返回Json
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForTrans", map);
            if(result.equals("[{}]")){
                ErrorMsg = "条码不存在!";
                handler.sendEmptyMessage(3);
                return;
            }
            // GetLotData parses the reply from the shared result field, so it must run before any
            // other call overwrites that field.
            GetLotData();
        }catch (Exception ex){
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    private void GetLotData(){
        //转换返回的条码信息JSON为集合，可能返回多个条码信息
        Gson gson = new Gson();
        // The service may return several lots for one scan. In transfer-in mode each is handled in
        // turn.
        lotDetails = gson.fromJson(result,new TypeToken<ArrayList<LotDetail>>(){}.getType());
        //本次选中调入状态
        if(rbIn.isChecked()){
            for(LotDetail m:lotDetails){
                // The totals are reset for each lot, and only one row feeds them.
                Double hasBarCodeQty = 0.0;
                Double currentBarCodeQty = 0.0;
                Double planQty = 0.0;
                boolean found = false;
                //验证条码信息与发货单信息是否一致
                for (int i = 0; i < dataList.size(); i++){
                    if(dataList.get(i).getFromWHCode().equals(m.getWHCode())
                            && dataList.get(i).getInvCode().equals(m.getInvCode())
                            && dataList.get(i).getOrderNo().equals(m.getOrderNo())
                            && dataList.get(i).getBatch().equals(m.getBatch())){
                        //如果存在 累计计划数量 得到警界值
                        planQty = planQty + Double.parseDouble(dataList.get(i).getPlanQty());
                        //累计本次数量与已发数量
                        currentBarCodeQty = currentBarCodeQty + Double.parseDouble(dataList.get(i).getCurrentQty());
                        hasBarCodeQty = hasBarCodeQty + Double.parseDouble(dataList.get(i).getHasQty());
                        //赋予当前已选中的tableRow
                        selectRowIndex = i;
                        // Highlights the matched row, and that row becomes the delete target.
                        HelpUtil.ChangeRowBackgroundColor(smartTable,selectRowIndex);
                        found = true;
                        break;
                    }
                }
                // Returning here skips the remaining lots in the reply. Lots already handled in
                // the same reply stay recorded.
                if(!found){
                    ErrorMsg = "条码对应的物料/仓库/项目号/批次与源头单据不符!";
                    handler.sendEmptyMessage(3);
                    return;
                }
                LotQty = m.getLotQty();
                // Built in the same order as mKey in SetMainTableQty: item, warehouse, order
                // number, batch.
                InvCode = m.getInvCode() + m.getWHCode() + m.getOrderNo() + m.getBatch();
                // Example: plan 10, current 4, has 3, lot 5. Since 10 < 12, NeedQty is 3, which is
                // positive, so the scan continues. With has 6 instead, NeedQty is 0 and the lot is
                // rejected as complete. Otherwise NeedQty equals the lot quantity.
                if(planQty < currentBarCodeQty + hasBarCodeQty +LotQty){
                    NeedQty = planQty - currentBarCodeQty - hasBarCodeQty;
                    if(NeedQty <= 0){
                        ErrorMsg = "此行物料已调拨完成,请确认后重新扫描";
                        handler.sendEmptyMessage(3);
                        return;
                    }
                }else{
                    NeedQty = LotQty;
                }
                //查询最新返回集合是否相同条码
                for(ItemLotDetailData n:dataDetailList){
                    if(n.getLotNo().toUpperCase().equals(m.getLotNo().toUpperCase())){
                        ErrorMsg = "请勿扫描重复条码!";
                        handler.sendEmptyMessage(3);
                        return;
                    }
                }
                // SetMainTableQty spreads LotQty over the matching rows and adds detail entries.
                // DetailSum then merges repeats, and message 5 reports success.
                SetMainTableQty();
                DetailSum();
                handler.sendEmptyMessage(5);
            }
        }else if(rbOut.isChecked()){
            // Skipped when nothing is recorded, or when the first detail entry has TransferLine
            // "0".
            if(dataDetailList != null && dataDetailList.size() > 0
                    && !dataDetailList.get(0).getTransferLine().equals("0")){
                // Walks backwards so that remove(i) shifts only entries that have already been
                // visited.
                for(int i=dataDetailList.size()-1; i>=0; i--){
                    ItemLotDetailData md = dataDetailList.get(i);
                    // Compares against the untrimmed field text in upper case, while the in mode
                    // compares the trimmed text.
                    if(md.getLotNo().toUpperCase().equals(barCode.getText().toString().toUpperCase())){
                        for(ItemLotData mt:dataList){
                            //查找到物料还有调拨记录
                            if(md.getInvCode().equals(mt.getInvCode()) &&
                                    Double.parseDouble(mt.getCurrentQty()) > 0 &&
                                    md.getTransferLine().equals(mt.getTransferLine())){
                                //相加减
                                mt.setCurrentQty(Double.parseDouble(mt.getCurrentQty()) - Double.parseDouble(md.getCurrentQty()) +"");
                                //删除扫条码记录
                                dataDetailList.remove(i);
                                // The break leaves only the row loop, so the outer loop goes on.
                                // Every detail entry of the scanned lot is reversed, each against
                                // its own line.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    //更新主数据Table显示信息
    private void SetMainTableQty(){
        // Walks the rows in order and fills each matching row's remaining room until LotQty is
        // used up. If the rows run out of room, the rest of LotQty stays in the field and is added
        // to no row.
        for(int i=0; i<dataList.size(); i++){
            ItemLotData m = dataList.get(i);
            String mKey = m.getInvCode() + m.getFromWHCode() + m.getOrderNo() + m.getBatch();
            Double mPlanQty = Double.parseDouble(m.getPlanQty());
            Double mHasQty = Double.parseDouble(m.getHasQty());
            // Room is PlanQty - HasQty - CurrentQty. Example: plan 10, has 2, current 3 gives room
            // 5. With LotQty 8, the first branch sets CurrentQty to 8, records 5 in the detail,
            // and LotQty drops to 3 for the next matching row.
            Double mCurrentQty = Double.parseDouble(m.getCurrentQty());
            //查找到相同的物料项 开始匹配
            if(mKey.equals(InvCode)){
                //如果计算的物料大于计划减去本次已扫描数量，并且不等于0 就把物料信息覆盖多行
                if(LotQty > mPlanQty - mHasQty - mCurrentQty
                        && mPlanQty - mHasQty - mCurrentQty != 0
                        && LotQty != 0){
                    //返回给扫描的物料信息，递减，保证最后一行的物料信息（数量）来自于剩余可调拨的理论数量
                    LotQty = LotQty - (mPlanQty - mHasQty - mCurrentQty);
                    //把本次扫描还剩余的未占完的数量附在上一值后面
                    m.setCurrentQty(mCurrentQty +(mPlanQty - mHasQty - mCurrentQty) +"");
                    //创建并添加一行详细信息条形数据到Table中
                    ItemLotDetailData mBarCodeData = new ItemLotDetailData();
                    // The detail takes the scanned text, not a lot number from the service reply.
                    mBarCodeData.setLotNo(barCode.getText().toString().trim());
                    mBarCodeData.setInvCode(m.getInvCode());
                    mBarCodeData.setInvName(m.getInvName());
                    // In this branch the detail's LotQty is the amount still unallocated after
                    // this row, not the full lot size.
                    mBarCodeData.setLotQty(LotQty + "");
                    mBarCodeData.setTransferLine(m.getTransferLine());
                    mBarCodeData.setCurrentQty(mPlanQty - mHasQty - mCurrentQty + ""); //(本次数量)
                    mBarCodeData.setStockCode(toBin.getText().toString().trim());
                    mBarCodeData.setTransferNo(transferNo.getText().toString().trim());
                    mBarCodeData.setOrderNo(m.getOrderNo());
                    mBarCodeData.setBatch(m.getBatch());
                    // These details are appended unmerged, and DetailSum merges them afterwards.
                    dataDetailList.add(mBarCodeData);
                }
                else if(LotQty <= mPlanQty - mHasQty  && LotQty != 0
                        && mPlanQty - mHasQty - mCurrentQty != 0){
                    // Reached when the lot fits in the room. Example: plan 10, has 2, current 3,
                    // LotQty 4. The first test fails (4 > 5 is false), and 4 <= 8 with room 5 lets
                    // CurrentQty become 7.
                    m.setCurrentQty(mCurrentQty + LotQty + "");
                    ItemLotDetailData mBarCodeData = new ItemLotDetailData();
                    mBarCodeData.setLotNo(barCode.getText().toString().trim());
                    mBarCodeData.setInvCode(m.getInvCode());
                    mBarCodeData.setInvName(m.getInvName());
                    mBarCodeData.setLotQty(LotQty + "");
                    mBarCodeData.setTransferLine(m.getTransferLine());
                    mBarCodeData.setCurrentQty(LotQty + "");
                    mBarCodeData.setStockCode(toBin.getText().toString().trim());
                    mBarCodeData.setTransferNo(transferNo.getText().toString().trim());
                    mBarCodeData.setOrderNo(m.getOrderNo());
                    mBarCodeData.setBatch(m.getBatch());
                    dataDetailList.add(mBarCodeData);
                    // Setting LotQty to zero stops later matching rows from taking anything,
                    // because both branches require LotQty != 0.
                    LotQty = 0.0;
                }
            }
        }
    }

    //物料类型组合
    private void DetailSum(){
        // The kept entries are the original objects, so adding into d also changes the entry it
        // came from.
        List<ItemLotDetailData> newSMTableData = new ArrayList<>();
        // Entries with the same InvCode (ignoring case), TransferLine and LotNo are folded into the
        // first one seen, and their CurrentQty values are added into it, so each lot keeps an
        // entry of its own.
        for (ItemLotDetailData m:dataDetailList) {
            // The first entry is always kept, because there is nothing yet to compare it with.
            if(newSMTableData.size() > 0){
                boolean isNew = true;
                for(ItemLotDetailData d:newSMTableData){
                    if(d.getInvCode().toUpperCase().equals(m.getInvCode().toUpperCase())
                            && d.getTransferLine().equals(m.getTransferLine())
                            && d.getLotNo().equalsIgnoreCase(m.getLotNo())){
                        //相加
                        d.setCurrentQty(Double.parseDouble(d.getCurrentQty()) + Double.parseDouble(m.getCurrentQty()) +"");
                        // The kept list never holds two entries with the same key, so at most one
                        // entry matches and is summed into.
                        isNew = false;
                    }
                }
                if(isNew){
                    newSMTableData.add(m);
                }
            }
            else{
                newSMTableData.add(m);
            }
        }
        // The field now points to the merged list, and any other reference to the old list is
        // stale.
        dataDetailList = newSMTableData;
    }

    //执行的调拨接口
    private synchronized void WareHouseTransIn(){
        // The check compares sums over all rows. Example: plans 10 and 5 with has + current of 10
        // and 4 give 15 > 14, so the submission is refused. An overfilled row can therefore offset
        // an underfilled one.
        Double totalPlanQty = 0.0;
        Double totalCurrentQty = 0.0;
        //汇总所有物料的计划数量与已发加本次数量
        for(ItemLotData m:dataList){
            totalPlanQty = totalPlanQty + Double.parseDouble(m.getPlanQty());
            totalCurrentQty = totalCurrentQty + (Double.parseDouble(m.getHasQty()) + Double.parseDouble(m.getCurrentQty()));
        }
        if(totalPlanQty > totalCurrentQty){
            ErrorMsg = "该单据尚有条码未扫入，请补全后再提交!";
            handler.sendEmptyMessage(3);
            return;
        }else{
            //拼凑中间完整的数据
            String poRow = "";
            // Only rows with a positive CurrentQty are sent. Row and quantity lists stay aligned
            // by position.
            String poQty = "";
            for (ItemLotData m:dataList){
                if(Double.parseDouble(m.getCurrentQty()) > 0){
                    if(poRow.equals("")){
                        poRow = poRow + m.getTransferLine();
                        // A double joined to a String prints in Java's decimal form, so 5 is sent
                        // as "5.0".
                        poQty = poQty + Double.parseDouble(m.getCurrentQty());
                    }else{
                        poRow = poRow + "," + m.getTransferLine();
                        poQty = poQty + "," + Double.parseDouble(m.getCurrentQty());
                    }
                }
            }

            String barCodeRow = "";
            // The first-item test uses the emptiness of barCodeList.
            String barCodeList = "";
            String barCodeQty = "";
            String StockCode = "";
            for(ItemLotDetailData m:dataDetailList){
                // Entries on line "0" or with no quantity are left out. The four barcode lists
                // grow together and stay aligned by position.
                if(!m.getTransferLine().equals("0") && Double.parseDouble(m.getCurrentQty()) > 0){
                    if (barCodeList.equals("")){
                        barCodeRow = barCodeRow + m.getTransferLine();
                        barCodeList = barCodeList + m.getLotNo();
                        barCodeQty = barCodeQty + Double.parseDouble(m.getCurrentQty());
                        StockCode = StockCode + m.getStockCode();
                    }else{
                        barCodeRow = barCodeRow + "," + m.getTransferLine();
                        barCodeList = barCodeList + "," + m.getLotNo();
                        barCodeQty = barCodeQty + "," + Double.parseDouble(m.getCurrentQty());
                        StockCode = StockCode + "," + m.getStockCode();
                    }
                }

            }
            // The map keys are the parameter names that the WareHouseTransIn service receives.
            Map<String,String> map = new HashMap<>();
            map.put("POCode", transferNo.getText().toString().trim());
            map.put("PORowList", poRow);
            map.put("POQtyList", poQty);
            map.put("BarCodeRowList", barCodeRow);
            map.put("BarCodeList", barCodeList);
            map.put("BarCodeQtyList", barCodeQty);
            map.put("BinCodeList", StockCode);
            // The user code and name are fixed values, not taken from a login.
            map.put("userCode", "demo");
            map.put("userName", "开发者");
            map.put("workPoint", "01");
            map.put("Type", "调拨");
            try{
                result = "";//调用webservice方法 返回Json
                result = WebServiceUtil.GetWSReturnInfo("WareHouseTransIn", map);
                // An empty reply ends the submission with no message, so the screen keeps its
                // data.
                if(result == null || result.length() == 0){
                    return;
                }
                //解析Json数据
                Gson g = new Gson();
                applicationModel = g.fromJson(result,ApplicationModel.class);
                // Code "0" sends message 6, which clears the whole screen. Any other code shows
                // the service Msg and keeps the scanned data.
                if(applicationModel.getCode().equals("0")){
                    ErrorMsg = "调拨成功!";
                    handler.sendEmptyMessage(6);
                }else{
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(3);
                }
            }catch (Exception ex){
                ErrorMsg = ex.getMessage();
                handler.sendEmptyMessage(99);
            }
        }
    }

    /**
     * Runs on the main thread from message 6. Setting the fields to empty fires their watchers,
     * but each one ignores empty text.
     */
    private void clear(){
        //清空画面
        transferNo.setText("");
        toBin.setText("");
        barCode.setText("");
        transferNo.requestFocus();
        dataList.clear();
        dataDetailList.clear();
        //清空物料table dataTable
        ItemLotData m = new ItemLotData();
        m.setTransferLine("");
        m.setFromWHCode("");
        m.setToWHCode("");
        m.setInvCode("");
        m.setInvName("");
        m.setInvStd("");
        m.setCurrentQty("");
        m.setPlanQty("");
        m.setHasQty("");
        m.setInvUom("");
        m.setOrderNo("");
        m.setBatch("");
        // This TableData gets no row-click listener until the next order load builds one.
        tableData = new TableData<ItemLotData>("一步调入",Collections.singletonList(m),columns);
        smartTable.setTableData(tableData);
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread. This field
     * is created with the activity on the main thread, so every message is handled there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 0 loads the order, 1 is an order error, 2 a bin error, 3 a barcode
            // error, 5 a recorded scan, 6 a finished transfer and clears the screen, 99 an
            // exception. The other codes set focus on the field the operator must rescan.
            switch (msg.what){
                  //源单号校验
                case 0:
                  // Both lists are emptied so that scans from a previous order do not carry over
                  // before gridBarCode replaces dataList.
                  dataList.clear();
                  dataDetailList.clear();
                  // The order rows travel in msg.obj.
                  gridBarCode((String) msg.obj);    //数据绑定
                  toBin.requestFocus();
                  HelpUtil.SetMsg(tvMsg, Color.BLUE,"源头单据扫描成功!");
                  break;
                  //源单号不存在
                case 1:
                    transferNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
                case 2:
                    toBin.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
                case 3:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg,Color.BLUE,"调拨数量记录成功!");
                    break;
                case 6:
                    // clear() runs first, so the success text in ErrorMsg is shown on the reset
                    // screen.
                    clear();
                    HelpUtil.SetMsg(tvMsg,Color.BLUE,ErrorMsg);
                    break;
                case 99:
                    // The exception case leaves focus where it is, since no field is known to need
                    // a rescan.
                    HelpUtil.SetMsg(tvMsg, Color.RED,ErrorMsg);
                    break;
            }
        }
    };
}
