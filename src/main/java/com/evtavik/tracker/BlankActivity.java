/*
 * Shows the logbook screen: first an optional message carried by the launching intent, then every
 * entry in app.msgLogBook. While the screen is resumed, a poll runs once a second, checks
 * app.LogBookUpdated, clears it and redraws, so entries added elsewhere appear within about a
 * second. onPause removes the poll, so it never runs on a paused screen. Sending adds a MsgLB with
 * the current coordinates to app.msgLogBook2Load and asks App to send.
 */
package com.evtavik.tracker;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Бортовой журнал: уведомленное сообщение, записи журнала и отправка своей записи.
 */
public class BlankActivity extends AppCompatActivity {
    App app;
    TextView tvLog;
    EditText etMsg;
    final Handler handler = new Handler();
    /**
     * Reposts itself every time, so the loop ends only when onPause removes it. The flag is
     * cleared before show(), so a flag raised during the redraw causes one more redraw on the next
     * tick.
     */
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (app.LogBookUpdated) {
                app.LogBookUpdated = false;
                show();
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getApplication();
        setContentView(R.layout.activity_blank);
        tvLog = findViewById(R.id.textViewLogbook);
        etMsg = findViewById(R.id.editTextLogbook);
    }

    @Override
    protected void onResume() {
        super.onResume();
        show();
        // show() runs at once so the screen is current on return; the first poll follows one
        // second later.
        handler.postDelayed(refresh, 1000);
    }

    @Override
    protected void onPause() {
        handler.removeCallbacks(refresh);
        super.onPause();
    }

    void show() {
        StringBuilder s = new StringBuilder();
        Intent i = getIntent();
        // The intent header appears only when "msg" is present, and a blank line separates it from
        // the entries, as in "time user: text".
        if (i.getStringExtra("msg") != null)
            s.append(i.getStringExtra("time")).append(" ").append(i.getStringExtra("user")).append(": ").append(i.getStringExtra("msg")).append("\n\n");
        for (Msg m : app.msgLogBook)
            s.append(m.data).append(" ").append(m.Login).append(": ").append(m.message).append("\n");
        tvLog.setText(s);
    }

    public void onClickSend(View v) {
        String text = etMsg.getText().toString();
        // Empty text is ignored so no blank entry is queued; the field is cleared only after the
        // entry is queued and sending is requested.
        if (text.length() == 0)
            return;
        app.msgLogBook2Load.add(new MsgLB(text, app.curLon, app.curLat));
        app.sendPoints();
        etMsg.setText("");
    }
}
