/*
 * Sets up a screen that only inflates activity_mostockin and sets its title, with no input
 * handling or web calls.
 */
package com.melnefen.icspda.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melnefen.icspda.R;

public class MOStockINActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mostockin);
        this.setTitle("产成品入库");
    }
}
