/*
 * Shows the return screen by loading its layout and setting its title, with no further state or
 * behaviour.
 */
package com.melnefen.icspda.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melnefen.icspda.R;

public class OutReturnActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outreturn);
        setTitle("委外退料");
    }
}
