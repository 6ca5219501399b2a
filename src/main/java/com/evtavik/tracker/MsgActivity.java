/*
 * Shows one message from the launching intent's "user", "time" and "msg" extras as sender, time
 * and text; a missing extra shows as "null".
 */
package com.evtavik.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Письмо из уведомления: от кого, когда и текст.
 */
public class MsgActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);
        Intent i = getIntent();
        ((TextView) findViewById(R.id.textViewMsg)).setText("От: " + i.getStringExtra("user") + "\n"
                + i.getStringExtra("time") + "\n\n" + i.getStringExtra("msg"));
    }
}
