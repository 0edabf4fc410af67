/*
 * Looks up a scanned barcode on a web service and shows the returned rows in a SmartTable. Each
 * non-empty edit of the barcode field starts a worker thread that runs GetSearchData.
 * GetSearchData sends the field text and a fixed work-point value, parses the JSON reply into
 * zsSearchData, then posts message 0 or 99 to the handler. The handler alone touches the views, so
 * zsSearchData and ErrorMsg are the state passed from worker to main thread.
 */
package com.melnefen.icspda.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnefen.icspda.R;
import com.melnefen.icspda.entity.ZSSearchData;
import com.melnefen.icspda.net.WebServiceUtil;
import com.melnefen.icspda.util.HelpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZsSearchActivity extends AppCompatActivity {
    /**
     * Written by the worker just before message 99 is sent and read by the handler.
     * Exception.getMessage() can return null, so the shown text may be null.
     */
    private String ErrorMsg = "";
    private TextView tvMsg;
    //条码
    private EditText barCode;
    private String result;
    private SmartTable smartTable;
    /**
     * Starts empty and is replaced whole by each successful parse, so the table holds only the
     * latest lookup's rows.
     */
    private List<ZSSearchData> zsSearchData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zssearch);

        bindView();
    }

    private void bindView() {
        setTitle("追溯查询");
        tvMsg = findViewById(R.id.tv_msg);
        barCode = findViewById(R.id.et_barcode);
        smartTable = findViewById(R.id.table);
        HelpUtil.disableShowSoftInput(barCode);

        zsSearchData = new ArrayList<>();
        barCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable eb) {
                // Only non-empty text starts a lookup, so clearing the field sends nothing. Every
                // non-empty edit starts its own request thread; the lookups run one at a time.
                if (eb.toString().length() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            GetSearchData();
                        }
                    }).start();
                }
                barCode.requestFocus();
            }
        });

    }

    /**
     * Message 0 means the lookup succeeded and shows its rows. Message 99 shows ErrorMsg in red.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The no-argument Handler binds to the looper of the thread that creates it, here the
            // thread constructing the activity, so this switch runs on the UI thread where view
            // calls are allowed.
            switch (msg.what) {
                case 0:
                    //显示追溯查询结果
                    HelpUtil.InitSmartTable(smartTable, ZsSearchActivity.this);
                    smartTable.setData(zsSearchData);
                    barCode.requestFocus();
                    // With the old code selected, the next scan or keystroke replaces it, which
                    // fires afterTextChanged and a fresh lookup.
                    barCode.selectAll();
                    HelpUtil.SetMsg(tvMsg, Color.WHITE, "");
                    break;
                case 99://异常
                    HelpUtil.SetMsg(tvMsg, Color.RED, ErrorMsg);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Synchronized on the activity, so threads started by rapid edits queue here. Each one reads
     * the field text when it runs, not when it was started.
     */
    private synchronized void GetSearchData() {

        Map<String, String> properties = new HashMap<>();

        properties.put("BarCode", barCode.getText().toString());
        properties.put("workPoint", "01");
        try {
            result = "";
            result = WebServiceUtil.GetWSReturnInfo("GetSearchData", properties);
            Gson gson = new Gson();
            // The TypeToken keeps the ArrayList<ZSSearchData> element type, which erasure would
            // drop. A reply that is not a JSON array of objects throws here and ends in message
            // 99.
            zsSearchData = gson.fromJson(result, new TypeToken<ArrayList<ZSSearchData>>() {
            }.getType());

            handler.sendEmptyMessage(0);
        } catch (Exception e) {
            ErrorMsg = e.getMessage();
            handler.sendEmptyMessage(99);
        }
    }
}
