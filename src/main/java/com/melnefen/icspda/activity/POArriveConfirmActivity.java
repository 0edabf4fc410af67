/*
 * Confirms receipt of goods against a shipping note. Scanning a note number starts a worker thread
 * that calls the CheckASNNo web service and, when it accepts the note, GetASNData, whose rows land
 * in poData. The main-thread handler then fills the item spinner and the table from those rows
 * through gridBarCode. The user picks a line, enters its received quantity, and btnConfirm writes
 * it into dataList; btnSubmit checks the note again and sends every line with its quantity to
 * ASNConfirm, and success clears the screen. Worker threads pass results to the handler through
 * the shared fields result, applicationModel, poData and ErrorMsg plus message codes 0, 1, 3 and
 * 99.
 */
package com.melnefen.icspda.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnefen.icspda.R;
import com.melnefen.icspda.entity.ApplicationModel;
import com.melnefen.icspda.entity.PoArriveConfirmData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*到货确认*/

public class POArriveConfirmActivity extends AppCompatActivity {

    private TextView tvMsg;
    private ApplicationModel applicationModel;
    private EditText asnNo, qty;
    private SmartTable smartTable;
    /**
     * Rows parsed from the last GetASNData reply; gridBarCode copies them into dataList and the
     * spinner.
     */
    private PoArriveConfirmData[] poData;
    /**
     * Raw reply of the latest web service call; getAsnData empties it on failure, and checkAsnNo
     * reads that emptiness as the signal not to show the rows.
     */
    private String result;
    /**
     * Exception text from the last failed call, shown by handler case 99.
     */
    private String ErrorMsg = "";
    /**
     * Lines shown in the table and sent on submit; null until the first successful scan, and row
     * n-1 matches spinner entry n.
     */
    private List<PoArriveConfirmData> dataList;

    private Button btnConfirm, btnSubmit;

    private Spinner spInvCode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_poarriveconfirm);
        bindView();
    }

    private void bindView() {
        setTitle("到货确认");

        tvMsg = findViewById(R.id.tv_msg);
        asnNo = findViewById(R.id.et_asnno);
        spInvCode = findViewById(R.id.sp_invcode);
        qty = findViewById(R.id.et_qty);
        smartTable = findViewById(R.id.table);

        btnConfirm = findViewById(R.id.btn_confirm);
        btnSubmit = findViewById(R.id.btn_submit);

        HelpUtil.disableShowSoftInput(asnNo);   //禁用系统键盘，只能使用外部扫描仪
        asnNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Reacts to the send or done action, or to the key-down of an Enter key such as a
                // scanner sends; ignoring the key-up keeps one scan from starting two checks.
                // Returning false leaves the event to the default handling.
                if (i == EditorInfo.IME_ACTION_SEND || i == EditorInfo.IME_ACTION_DONE
                        || (keyEvent != null && KeyEvent.KEYCODE_ENTER == keyEvent.getKeyCode() && KeyEvent.ACTION_DOWN == keyEvent.getAction())
                ) {
                    if (textView.getText().length() > 0) {
                        // The web calls block, so they run off the main thread and their outcome
                        // comes back through handler.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                checkAsnNo(true);
                            }
                        }).start();
                    }
                }
                return false;
            }
        });

        //确认本条
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (qty.getText().toString().trim().equals("")) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请输入数量");
                    return;
                }
                // A missing selection, as after clear removes the adapter, and the placeholder
                // entry at position 0 both stop here before dataList is read.
                String selectInvcode = spInvCode.getSelectedItem() == null ? "--请选择--" : spInvCode.getSelectedItem().toString();
                if (selectInvcode.equals("--请选择--")) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请选择物料编码");
                    return;
                }
                HelpUtil.SetMsg(tvMsg, Color.BLUE, "");
                // The selected spinner position n is dataList row n-1, so each of two lines with
                // the same INVCODE takes its own quantity. The quantity is kept as trimmed text.
                dataList.get(spInvCode.getSelectedItemPosition() - 1).setReceiveQTY(qty.getText().toString().trim());

                // Setting the same list again makes the table redraw with the new quantity.
                smartTable.setData(dataList);
            }
        });

        //提交表格
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dataList is null before any scan and empty after clear, so both cases are
                // refused here.
                if (dataList == null || dataList.size() <= 0) {
                    HelpUtil.SetMsg(tvMsg, Color.RED, "请先扫描单据!");
                    asnNo.requestFocus();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The note is checked again without refetching its rows, so dataList keeps
                        // the quantities entered, and asnConfirm runs only when the check passes.
                        if (checkAsnNo(false)) {
                            asnConfirm();
                        }
                    }
                }).start();
            }
        });

    }

    //绑定列表
    private void gridBarCode() {

        // Rebuilds the spinner and dataList from poData, putting the placeholder first so spinner
        // entry n is poData row n-1; for two rows the spinner holds three entries. It touches
        // views, so it runs only from handler case 0 on the main thread, and it replaces dataList,
        // dropping quantities entered for an earlier note.
        List<String> spDatas = new ArrayList<String>();
        dataList = new ArrayList<>();
        spDatas.add("--请选择--");
        for (PoArriveConfirmData pm : poData) {
            spDatas.add(pm.getINVCODE());
            dataList.add(pm);
        }
        //适配器
        ArrayAdapter<String> spAdapter = new ArrayAdapter<String>(POArriveConfirmActivity.this, R.layout.simple_spinner_dropdown_item, spDatas);
        //设置样式
        spAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        //加载适配器
        spInvCode.setAdapter(spAdapter);

        //构建数据
        HelpUtil.InitSmartTable(smartTable, getApplicationContext());

        smartTable.setData(dataList);
    }

    //校验单据
    private boolean checkAsnNo(boolean grid) {
        // With grid false, returns true only when the reply code is 0 and sends no message on
        // success, leaving the caller to act. With grid true it always returns false and reports
        // through messages: code 0 fetches the rows then sends 0, any other code sends 1, an empty
        // reply sends nothing, and any exception sends 99.
        Map<String, String> params = new HashMap<>();
        params.put("BarCode", asnNo.getText().toString());
        params.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("CheckASNNo", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, new TypeToken<ApplicationModel>() {
                }.getType());
                // Integer.parseInt makes "0" mean accepted; a reply such as "-1" goes to message
                // 1, while a non-numeric code throws and ends as message 99.
                if (Integer.parseInt(applicationModel.getCode()) == 0) {
                    if (!grid) {
                        return true;
                    }
                    // poData is fetched before message 0 is posted, so gridBarCode reads the new
                    // rows. If getAsnData fails or cannot read the reply, it leaves result empty and
                    // no message 0 follows.
                    getAsnData();
                    if(result == null || result.length() == 0){ return false; }
                    handler.sendEmptyMessage(0);
                } else handler.sendEmptyMessage(1);
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
        return false;
    }

    //获取单据信息
    private void getAsnData() {
        // Asks GetASNData for the lines of the scanned note and parses the JSON array into poData.
        // An empty reply leaves poData as it was but result empty, so the caller stops before
        // showing it.
        Map<String, String> params = new HashMap<>();
        params.put("BarCode", asnNo.getText().toString());
        params.put("WorkPointCode", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetASNData", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                poData = gson.fromJson(result, new TypeToken<PoArriveConfirmData[]>() {
                }.getType());
            }
        } catch (Exception ex) {
            // Clearing result here is what tells checkAsnNo the fetch failed, so it sends no
            // message 0 after this 99.
            result = "";
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //提交结果
    private void asnConfirm() {
        String poRows = "", poRowsQtys = "", invCodes = "";
        for (PoArriveConfirmData pm : dataList) {
            if (poRows.equals("")) {
                poRows += pm.getSTLine();
                poRowsQtys += pm.getReceiveQTY();
                invCodes += pm.getINVCODE();
            } else {
                poRows += "," + pm.getSTLine();
                poRowsQtys += "," + pm.getReceiveQTY();
                invCodes += "," + pm.getINVCODE();
            }
        }
        Map<String, String> params = new HashMap<>();
        // The scanned note number goes to the service as POCode.
        params.put("POCode", asnNo.getText().toString());
        params.put("PoRowList", poRows);
        params.put("PoRowQtyList", poRowsQtys);
        params.put("InvCodeList", invCodes);
        params.put("userID", "DF691F57-8ACE-46FE-84DF-121FCEECCB4D");
        params.put("userCode", "demo");
        params.put("userName", "开发者");
        params.put("workPoint", "01");
        params.put("Type", "收");

        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("ASNConfirm", params);
            if (result != null && result.length() != 0) {
                Gson gson = new Gson();
                applicationModel = gson.fromJson(result, new TypeToken<ApplicationModel>() {
                }.getType());
                if (Integer.parseInt(applicationModel.getCode()) == 0) {
                    // Message 3 clears the screen and shows the reply's msg as the receipt number;
                    // a non-zero code shows the msg as an error through message 1.
                    handler.sendEmptyMessage(3);
                } else handler.sendEmptyMessage(1);
            }
        } catch (Exception ex) {
            ErrorMsg = ex.getMessage();
            handler.sendEmptyMessage(99);
        }
    }

    //全部清除
    private void clear() {
        // Runs only from handler case 3 on the main thread. Removing the adapter empties the
        // spinner, so btnConfirm refuses until a new scan fills it again.
        asnNo.setText("");
        asnNo.requestFocus();

        spInvCode.setAdapter(null);

        qty.setText("");
        //清空表格
        dataList.clear();
        // One blank row is shown so the table still draws; it stays out of dataList, so a submit
        // without a new scan finds no rows.
        PoArriveConfirmData pm = new PoArriveConfirmData();
        pm.setINVCODE("");
        pm.setINVName("");
        pm.setINVSTD("");
        pm.setPlanQTY("");
        pm.setReceiveQTY("");
        smartTable.setData(Collections.singletonList(pm));

    }

    // handler处理Request的返回消息
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        // The handler is created as the activity is built, so this runs on the main thread and may
        // touch views; cases 1 and 3 read applicationModel, which the worker thread sets before
        // sending the message.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0://数据获取正常
                    gridBarCode();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "单据扫描成功!");
                    break;
                case 1://WebService返回错误
                    asnNo.requestFocus();
                    HelpUtil.SetMsg(tvMsg, Color.RED, applicationModel.getMsg());
                    break;
                case 3://提交结果正常
                    clear();
                    HelpUtil.SetMsg(tvMsg, Color.BLUE, "到货成功,到货单号:" + applicationModel.getMsg() + "！");
                    break;
                case 4:
                    HelpUtil.SetMsg(tvMsg, Color.RED, applicationModel.getMsg());
                    break;
                case 99://异常错误
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
            }
        }
    };
}
