/*
 * Runs a two-step warehouse transfer-out on a handheld scanner. A scanned transfer number triggers
 * a web check and a line fetch, whose JSON fills the main table. Each scanned lot barcode is
 * either matched to table lines and given a quantity, or, in remove mode, reversed. Submit posts
 * comma-joined line and barcode lists. dataList (lines) and dataDetailList (per-lot records) are
 * the shared state, with quantities kept as strings and parsed as doubles on each use. A lot must
 * be accepted and confirmed before its detail rows exist.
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Two-step transfer-out screen. The user scans a transfer number to load its lines, scans lot
 * barcodes, confirms a quantity per lot, and submits. Worker threads hand results to the UI
 * through the field ErrorMsg and through messages sent to handler; the transfer lines travel in
 * message 0 itself.
 */
public class INVTransOutActivity extends AppCompatActivity {
    /**
     * Parsed code/message envelope of the latest check or post call; a code of "0" counts as
     * success and anything else carries the text shown to the user.
     */
    private ApplicationModel applicationModel;
    /**
     * Holds the raw response of the latest web call. The calls run one at a time, and
     * CheckTransferNoOut sends the line list that GetTransferDataOut leaves here to handler case 0,
     * which parses it in gridBarCode.
     */
    private String result;
    private TextView tvMsg;
    private EditText transferNo, barCode, outQty;
    private Button btnConfirm, btnDel, btnOk;
    private SmartTable smartTable, smartDetailTable;
    private TableData<ItemLotData> tableData;
    /**
     * 999 is the "no row selected" sentinel tested by btnDel; a row click or an accepted lot sets
     * a real index.
     */
    private int selectRowIndex = 999;
    /**
     * Empty means no row has been picked by a click; btnDel needs both this and selectRowIndex
     * set.
     */
    private String selectRowInvCode = "";
    /**
     * Despite the name, this also carries non-error text: the suggested quantity for case 11 (or
     * "" in remove mode) and the success text for case 6.
     */
    private String ErrorMsg = "";
    /**
     * Room left on the lines matching the last accepted lot, computed as Plan minus Current minus
     * Has summed over them; confirm rejects any typed quantity above it.
     */
    private Double limitQty;
    /**
     * InvCode holds a composite key of item code, warehouse, project number and batch,
     * concatenated in that order. SetMainTableQty rebuilds the same string from each line to find
     * the lines a lot belongs to.
     */
    private String InvCode, WhCode;
    private List<LotDetail> lotDetails;
    private List<ItemLotData> dataList;
    private List<Column> columns;
    private List<ItemLotDetailData> dataDetailList;
    /**
     * Starts as the lot quantity from the server, is replaced by the typed quantity on confirm,
     * and is then used up as SetMainTableQty spreads it over lines.
     */
    private Double LotQty;
    /**
     * rbIn adds scanned lots to the record; rbOut takes a recorded lot back out when it is scanned
     * again.
     */
    private RadioButton rbIn, rbOut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invtransout);
        bindView();
    }

    private void bindView() {
        setTitle("两步调出");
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
        // Both scan fields suppress the soft keyboard, so their text arrives from the scanner
        // rather than typing.
        HelpUtil.disableShowSoftInput(transferNo);
        HelpUtil.disableShowSoftInput(barCode);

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
                // Only non-empty text starts a lookup, so clear() emptying the field starts none.
                // Overlapping lookups queue on the activity lock in CheckTransferNoOut.
                if (s.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckTransferNoOut();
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
                // In add mode a lot already in the detail record is rejected here, on the UI
                // thread and before any web call, by comparing trimmed text without regard to
                // case.
                if (s.toString().length() > 0) {
                    if (rbIn.isChecked()) {
                        for (ItemLotDetailData d : dataDetailList) {
                            if (d.getLotNo().equalsIgnoreCase(barCode.getText().toString().trim())) {
                                ErrorMsg = "请勿扫描重复条码!";
                                handler.sendEmptyMessage(3);
                                return;
                            }
                        }
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            CheckLotNoForReturn();
                        }
                    }).start();
                }
            }
        });

        // Focusing the barcode field locks quantity entry until the next lot is accepted, when
        // case 4 unlocks it again, so a quantity can't be confirmed against a stale lot.
        barCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    outQty.setEnabled(false);
                    btnConfirm.setEnabled(false);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed quantity is compared with limitQty and becomes the LotQty that
                // SetMainTableQty books.
                try {
                    LotQty = Double.parseDouble(outQty.getText().toString());
                } catch (NumberFormatException e) {
                    ErrorMsg = "请输入正确的调出数量!";
                    handler.sendEmptyMessage(2);
                    return;
                }
                // A quantity equal to limitQty passes. With 50 left, 50 is accepted and 50.5 is
                // refused.
                if (LotQty > limitQty) {
                    ErrorMsg = "输入的调出数量超出了剩余计划数量，请确认后重新扫描!";
                    handler.sendEmptyMessage(2);
                    return;
                }
                // SetMainTableQty adds detail rows, and DetailSum then folds rows for the same lot
                // and line into one before case 5 returns focus to the barcode field.
                SetMainTableQty();
                DetailSum();
                handler.sendEmptyMessage(5);
            }
        });

        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // selectRowInvCode is set only by a row click, so a row highlighted by
                    // GetLotData alone does not enable delete.
                    if (tableData != null && selectRowIndex != 999 && !TextUtils.isEmpty(selectRowInvCode)) {
                        // Removes the row at the index and then every other row with the same item
                        // code, so all lines of that item leave the table. Every detail row of
                        // that item is dropped below as well.
                        dataList.remove(selectRowIndex);
                        Iterator<ItemLotData> itemIterator = dataList.iterator();
                        while (itemIterator.hasNext()) {
                            if (itemIterator.next().getInvCode().equals(selectRowInvCode)) {
                                itemIterator.remove();
                            }
                        }
                        tableData = new TableData<ItemLotData>("两步调入", dataList, columns);
                        smartTable.setTableData(tableData);

                        Iterator<ItemLotDetailData> detailIterator = dataDetailList.iterator();
                        while (detailIterator.hasNext()) {
                            if (detailIterator.next().getInvCode().equals(selectRowInvCode)) {
                                detailIterator.remove();
                            }
                        }
                        HelpUtil.SetMsg(tvMsg, Color.BLUE, "物料编码:" + selectRowInvCode + ",移除成功!");
                        // Resetting the selection makes a second press report that nothing is
                        // selected instead of removing another row.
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
                // Only an empty line list is refused here; lines whose current quantity is still
                // zero are left out later when the lists are built.
                if (dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描条码!");
                    barCode.requestFocus();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        WareHouseTransOut();
                    }
                }).start();
            }
        });
    }

    /**
     * Synchronized on the activity, like CheckLotNoForReturn and WareHouseTransOut, so these calls
     * never overlap and the shared result field is not replaced between a call and its parse. A
     * non-"0" code goes to case 1, and any thrown exception, including a JSON parse failure, goes
     * to case 99.
     */
    public synchronized void CheckTransferNoOut() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("TransferNo", transferNo.getText().toString());
        params.put("WorkPointCode", "01");
        try {
            // Clearing first means a call that throws leaves result empty instead of holding the
            // previous reply.
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckTransferNoOut", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, ApplicationModel.class);
                if (!applicationModel.getCode().equals("0")) {
                    ErrorMsg = applicationModel.getMsg();
                    handler.sendEmptyMessage(1);
                    return;
                }
                // Case 0 builds the table from the line list this call leaves in result, sent
                // with the message. An empty reply (a failed call has shown its error) sends
                // nothing.
                GetTransferDataOut();
                // If GetTransferDataOut's call threw, result is still the "" it set, so this
                // return stops a failed fetch from being parsed.
                if (result == null || result.length() == 0) {
                    return;
                }
                // The line JSON rides in the message's obj, so case 0 parses the text captured
                // here even if result changes afterwards.
                handler.obtainMessage(0, result).sendToTarget();
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Called only from CheckTransferNoOut, under its lock. It stores the raw reply in result and
     * reports its own exceptions as case 99, which leaves result empty.
     */
    private void GetTransferDataOut() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("TransferNo", transferNo.getText().toString());
        params.put("workPoint", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetTransferDataOut", params);
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Runs on the UI thread from case 0. It replaces dataList with a new list parsed from the
     * JSON, so the clear in case 0 only empties the old list.
     */
    public void gridBarCode(String result) {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<ItemLotData>>() {
        }.getType();
        dataList = gson.fromJson(result, listType);
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());
        columns = new ArrayList<>();
        // Each column names an ItemLotData property, and the table reads the value shown in each
        // cell by that name.
        columns.add(new Column<>("序号", "TransferLine"));
        columns.add(new Column<>("源仓库", "FromWHCode"));
        columns.add(new Column<>("目标仓库", "ToWHCode"));
        columns.add(new Column<>("物料编码", "InvCode"));
        columns.add(new Column<>("物料名称", "InvName"));
        columns.add(new Column<>("规格型号", "InvStd"));
        columns.add(new Column<>("计划数量", "PlanQty"));
        columns.add(new Column<>("已发数量", "HasQty"));
        columns.add(new Column<>("本次数量", "CurrentQty"));
        columns.add(new Column<>("单位", "InvUom"));
        columns.add(new Column<>("项目号", "OrderNo"));
        columns.add(new Column<>("批次", "Batch"));

        tableData = new TableData<ItemLotData>("两步调出", dataList, columns);
        // One click selects the row; a second click within 500 ms opens the lot details for that
        // line instead.
        tableData.setOnRowClickListener(new TableData.OnRowClickListener<ItemLotData>() {
            @Override
            public void onClick(Column column, ItemLotData itemLotData, int col, int row) {
                //点击时间左移一位，最新时间放在末尾，用于判断500毫秒内的两次点击
                System.arraycopy(mHits, 1, mHits, 0, mHits.length - 1);
                mHits[mHits.length - 1] = SystemClock.uptimeMillis();
                if (mHits[0] >= (SystemClock.uptimeMillis() - 500)) {
                    showSMTableDialog(itemLotData.getInvCode(), itemLotData.getTransferLine());
                } else {
                    HelpUtil.ChangeRowBackgroundColor(smartTable, row);
                    smartTable.invalidate();
                    // This index is later passed straight to dataList.remove by btnDel.
                    selectRowIndex = row;
                    selectRowInvCode = itemLotData.getInvCode();
                    HelpUtil.SetMsg(tvMsg, Color.RED, "当前选中第" + row + "行,物料编码为:" + itemLotData.getInvCode());
                }
            }
        });
        smartTable.setTableData(tableData);
    }

    /**
     * Shows the detail rows whose line number and item code both match the clicked line. A new
     * table is built each time, and an empty match still opens the dialog.
     */
    private void showSMTableDialog(String invCode, String transferLine) {
        List<ItemLotDetailData> mList = new ArrayList<>();
        for (ItemLotDetailData item : dataDetailList) {
            if (item.getTransferLine().equals(transferLine) && item.getInvCode().equals(invCode)) {
                mList.add(item);
            }
        }
        View contextView = View.inflate(this, R.layout.detialinfo, null);
        smartDetailTable = contextView.findViewById(R.id.detailTable);
        smartDetailTable.getConfig().setShowTableTitle(false);
        smartDetailTable.getConfig().setShowXSequence(false);
        smartDetailTable.getConfig().setShowYSequence(false);
        smartDetailTable.getConfig().setFixedTitle(true);
        smartDetailTable.setData(mList);
        new BaseDialog.Builder(this)
                .setFillWidth(true)
                .setContentView(contextView)
                .create()
                .show();
    }

    /**
     * Looks up the scanned lot on the server. The exact reply "[{}]" is treated as an unknown
     * barcode and goes to case 3; any other reply is parsed by GetLotData while this call still
     * holds the lock.
     */
    private synchronized void CheckLotNoForReturn() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("BarCode", barCode.getText().toString());
        params.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckLotnoForReturn", params);
            if (result.equals("[{}]")) {
                ErrorMsg = "条码不存在!";
                handler.sendEmptyMessage(3);
                return;
            }
            GetLotData();
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    /**
     * Runs on the worker thread with result still holding the lot reply. Add mode validates each
     * lot and suggests a quantity, while remove mode reverses a recorded lot; view changes go
     * through handler messages.
     */
    private void GetLotData() {
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<LotDetail>>() {
        }.getType();
        lotDetails = gson.fromJson(result, listType);

        // With several lots in one reply, each sends cases 11 and 4, and ErrorMsg, LotQty, InvCode
        // and limitQty end with the last lot's values.
        if (rbIn.isChecked()) {
            for (LotDetail item : lotDetails) {
                Double PlanQty = 0.0, CurrentQty = 0.0, HasQty = 0.0;
                boolean isExist = false;
                // A second duplicate check against the server's lot number, compared through upper
                // case, since it may differ from the raw scanned text.
                for (ItemLotDetailData d : dataDetailList) {
                    if (d.getLotNo().toUpperCase().equals(item.getLotNo().toUpperCase())) {
                        ErrorMsg = "请勿扫描重复条码";
                        handler.sendEmptyMessage(3);
                        return;
                    }
                }

                // The lot must match a line on warehouse, item, project number and batch. All
                // matching lines count, since SetMainTableQty spreads the lot over them; the last
                // one is highlighted.
                for (int i = 0; i < dataList.size(); i++) {
                    ItemLotData item2 = dataList.get(i);
                    if (item2.getFromWHCode().equals(item.getWHCode()) && item2.getInvCode().equals(item.getInvCode())
                            && item2.getOrderNo().equals(item.getOrderNo()) && item2.getBatch().equals(item.getBatch())) {
                        // Sums over every matching line. For example, lines planned at 60 and 40
                        // give a PlanQty of 100.
                        PlanQty += Double.parseDouble(item2.getPlanQty());
                        CurrentQty += Double.parseDouble(item2.getCurrentQty());
                        HasQty += Double.parseDouble(item2.getHasQty());
                        selectRowIndex = i;
                        HelpUtil.ChangeRowBackgroundColor(smartTable, selectRowIndex);
                        isExist = true;
                    }
                }
                if (!isExist) {
                    ErrorMsg = "条码对应的物料/仓库/项目号/批次与源头单据不符!";
                    handler.sendEmptyMessage(3);
                    return;
                }
                LotQty = item.getLotQty();
                // Built in the same order as the key SetMainTableQty makes from a line's item
                // code, source warehouse, project number and batch.
                InvCode = item.getInvCode() + item.getWHCode() + item.getOrderNo() + item.getBatch();
                // Suggests the smaller of the lot quantity and what is left on the lines' plan. With
                // Plan 100, Has 30, Current 20 and Lot 80, 100 < 130, so 50 is suggested; with Lot
                // 40, 40 is suggested.
                if (PlanQty < (CurrentQty + HasQty + LotQty)) {
                    ErrorMsg = "" + (PlanQty - CurrentQty - HasQty);
                } else {
                    ErrorMsg = "" + LotQty;
                }
                // Handler messages from one thread are handled in the order sent, so outQty is
                // filled by case 11 before case 4 enables it and moves focus there.
                handler.sendEmptyMessage(11);
                // Can be zero or negative when the lines are already full; confirm then refuses
                // any positive quantity.
                limitQty = PlanQty - CurrentQty - HasQty;
                handler.sendEmptyMessage(4);
            }
        } else if (rbOut.isChecked()) {
            if (dataDetailList != null && dataDetailList.size() > 0) {
                if (!dataDetailList.get(0).getTransferLine().equals("0")) {
                    // Walks backwards so that removing index i does not shift rows that haven't
                    // been visited yet.
                    for (int i = dataDetailList.size() - 1; i >= 0; i--) {
                        ItemLotDetailData item = dataDetailList.get(i);
                        if (item.getLotNo().toUpperCase().equals(barCode.getText().toString().toUpperCase())) {
                            for (ItemLotData item2 : dataList) {
                                // Matches the first line with the same item code and line number
                                // whose current quantity is positive, and subtracts the detail's
                                // quantity from it. A line at 50 with a detail of 30 drops to 20,
                                // and the detail row is removed.
                                if (item.getInvCode().equals(item2.getInvCode()) && Double.parseDouble(item2.getCurrentQty()) > 0
                                        && item.getTransferLine().equals(item2.getTransferLine())) {
                                    item2.setCurrentQty("" + (Double.parseDouble(item2.getCurrentQty()) - Double.parseDouble(item.getCurrentQty())));
                                    dataDetailList.remove(i);
                                    ErrorMsg = "";
                                    handler.sendEmptyMessage(11);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // Sent whether or not anything matched; this branch does not redraw the table.
            handler.sendEmptyMessage(12);
        }
    }

    /**
     * Walks the lines in table order and spreads LotQty over those whose key equals InvCode, one
     * detail row per share. Example: LotQty 70, first line with 50 room: 70 > 50, so Current gains
     * 50 and LotQty becomes 20. On a second line with 40 room, Current gains 20 and LotQty drops
     * to 0. Lines with no room are skipped, and any amount left after the last line is not
     * recorded.
     */
    private void SetMainTableQty() {
        for (int i = 0; i < dataList.size(); i++) {
            ItemLotData item = dataList.get(i);
            String mKey = item.getInvCode() + item.getFromWHCode() + item.getOrderNo() + item.getBatch();
            Double PlanQty = Double.parseDouble(item.getPlanQty());
            Double HasQty = Double.parseDouble(item.getHasQty());
            Double CurrentQty = Double.parseDouble(item.getCurrentQty());
            if (mKey.equals(InvCode)) {
                // Fills this line to its plan and carries the rest on. The detail's LotQty is set
                // after the subtraction, so it holds the amount still unplaced (20 in the
                // example).
                if ((LotQty > (PlanQty - HasQty - CurrentQty)) && ((PlanQty - HasQty - CurrentQty) != 0) && LotQty != 0) {
                    LotQty = LotQty - (PlanQty - HasQty - CurrentQty);
                    item.setCurrentQty("" + (CurrentQty + (PlanQty - HasQty - CurrentQty)));
                    ItemLotDetailData itemD = new ItemLotDetailData();
                    itemD.setLotNo(barCode.getText().toString().trim());
                    itemD.setInvCode(item.getInvCode());
                    itemD.setInvName(item.getInvName());
                    itemD.setLotQty(LotQty.toString());
                    itemD.setTransferLine(item.getTransferLine());
                    itemD.setCurrentQty("" + (PlanQty - HasQty - CurrentQty));
                    itemD.setTransferNo(transferNo.getText().toString().trim());
                    itemD.setOrderNo(item.getOrderNo());
                    itemD.setBatch(item.getBatch());
                    dataDetailList.add(itemD);
                } else if (LotQty <= (PlanQty - HasQty) && LotQty != 0 && ((PlanQty - HasQty - CurrentQty) != 0)) {
                    item.setCurrentQty("" + (CurrentQty + LotQty));
                    ItemLotDetailData itemD = new ItemLotDetailData();
                    itemD.setLotNo(barCode.getText().toString().trim());
                    itemD.setInvCode(item.getInvCode());
                    itemD.setInvName(item.getInvName());
                    itemD.setLotQty(LotQty.toString());
                    itemD.setTransferLine(item.getTransferLine());
                    itemD.setCurrentQty("" + LotQty);
                    itemD.setTransferNo(transferNo.getText().toString().trim());
                    itemD.setOrderNo(item.getOrderNo());
                    itemD.setBatch(item.getBatch());
                    dataDetailList.add(itemD);
                    LotQty = 0.0;
                }
            }
        }
    }

    /**
     * Merges detail rows that share item code, line number and lot number, comparing codes and lot
     * numbers without regard to case. The quantities are summed into the first such row, which is
     * the original object changed in place, and the merged list replaces dataDetailList.
     */
    private void DetailSum() {
        List<ItemLotDetailData> tempList = new ArrayList<>();

        for (ItemLotDetailData item : dataDetailList) {
            if (tempList.size() > 0) {
                boolean isFound = false;
                for (ItemLotDetailData item2 : tempList) {
                    if (item2.getInvCode().toUpperCase().equals(item.getInvCode().toUpperCase()) &&
                            item2.getTransferLine().equals(item.getTransferLine()) && item2.getLotNo().equalsIgnoreCase(item.getLotNo())) {
                        item2.setCurrentQty("" + (Double.parseDouble(item2.getCurrentQty()) + Double.parseDouble(item.getCurrentQty())));
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    tempList.add(item);
                }
            } else {
                tempList.add(item);
            }
        }
        dataDetailList = tempList;
    }

    private synchronized void WareHouseTransOut() {
        String PORowList = "", POQtyList = "";
        for (ItemLotData item : dataList) {
            if (Double.parseDouble(item.getCurrentQty()) > 0.0) {
                // An empty list string marks the first entry, which gets no leading comma.
                if (PORowList.equals("")) {
                    PORowList += item.getTransferLine();
                    POQtyList += Double.parseDouble(item.getCurrentQty());
                } else {
                    PORowList += "," + item.getTransferLine();
                    POQtyList += "," + Double.parseDouble(item.getCurrentQty());
                }
            }
        }
        String BarCodeRowList = "", BarCodeList = "", BarCodeQtyList = "", BinCodeList = "";
        for (ItemLotDetailData item : dataDetailList) {
            if (!item.getTransferLine().equals("0")) {
                if (Double.parseDouble(item.getCurrentQty()) > 0.0) {
                    // The barcode list alone decides the first entry, which keeps all four barcode
                    // lists aligned item for item.
                    if (BarCodeList.equals("")) {
                        BarCodeRowList += item.getTransferLine();
                        BarCodeList += item.getLotNo();
                        BarCodeQtyList += Double.parseDouble(item.getCurrentQty());
                        BinCodeList += item.getStockCode();
                    } else {
                        BarCodeRowList += "," + item.getTransferLine();
                        BarCodeList += "," + item.getLotNo();
                        BarCodeQtyList += "," + Double.parseDouble(item.getCurrentQty());
                        BinCodeList += "," + item.getStockCode();
                    }
                }
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("POCode", transferNo.getText().toString().trim());
        params.put("PORowList", PORowList);
        params.put("POQtyList", POQtyList);
        params.put("BarCodeRowList", BarCodeRowList);
        params.put("BarCodeList", BarCodeList);
        params.put("BarCodeQtyList", BarCodeQtyList);
        params.put("BinCodeList", BinCodeList);
        // Operator name, code, work point and transfer type are fixed values sent with every post.
        params.put("userCode", "demo");
        params.put("userName", "开发者");
        params.put("workPoint", "01");
        params.put("Type", "调拨");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("WareHouseTransOut", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, ApplicationModel.class);
                // Success goes to case 6, which clears the screen; a server refusal shows its
                // message through case 3. An empty reply sends no message at all.
                if (applicationModel.getCode().equals("0")) {
                    ErrorMsg = "调拨成功!";
                    handler.sendEmptyMessage(6);
                    return;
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
     * Reached only through case 6, after a submit that needed lines, so gridBarCode has already
     * set columns. Emptying transferNo fires its watcher, but empty text starts no lookup.
     */
    private void clear() {
        transferNo.setText("");
        barCode.setText("");
        outQty.setText("");
        transferNo.requestFocus();
        // Clears the lists in place, then shows one blank row so the grid keeps its headers.
        dataList.clear();
        dataDetailList.clear();
        ItemLotData item = new ItemLotData();
        item.setTransferLine("");
        item.setFromWHCode("");
        item.setToWHCode("");
        item.setInvCode("");
        item.setInvName("");
        item.setInvStd("");
        item.setCurrentQty("");
        item.setPlanQty("");
        item.setHasQty("");
        item.setInvUom("");
        item.setOrderNo("");
        item.setBatch("");
        tableData = new TableData<ItemLotData>("两步调出", Collections.singletonList(item), columns);
        smartTable.setTableData(tableData);
    }

    //两次点击
    private long[] mHits = new long[2];
    /**
     * Created on the UI thread, so every case runs there and may touch views. Codes: 0 lines
     * loaded (in m.obj), 1 bad transfer number, 2 quantity unreadable or over limit, 3 barcode
     * error, 4 lot accepted, 5 quantity recorded, 6 posted, 11 fill outQty from ErrorMsg, 12
     * refocus the barcode field, 99 exception text.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            super.handleMessage(m);
            switch (m.what) {
                case 0:
                    // dataDetailList stays the same object, so clearing it drops the lot records
                    // of the previous transfer; gridBarCode then replaces dataList outright.
                    dataList.clear();
                    dataDetailList.clear();
                    gridBarCode((String) m.obj);
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "源头单据扫描成功!");
                    break;
                case 1:
                    transferNo.requestFocus();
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
                // Unlocks the quantity controls that focusing the barcode field disabled.
                case 4:
                    outQty.setEnabled(true);
                    btnConfirm.setEnabled(true);
                    outQty.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "条码扫描成功!");
                    break;
                case 5:
                    barCode.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "调拨数量记录成功!");
                    break;
                case 6:
                    // The screen is cleared before the message is set, so clearing doesn't wipe
                    // the success text.
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, ErrorMsg);
                    break;
                case 11:
                    // Holds the suggested quantity in add mode, or the empty string left by a
                    // removal in remove mode.
                    outQty.setText(ErrorMsg);
                    break;
                case 12:
                    barCode.requestFocus();
                    break;
                case 99:
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                default:
                    break;
            }
        }
    };
}
