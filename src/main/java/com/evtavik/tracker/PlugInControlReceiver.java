/*
 * Reacts to three kinds of system broadcasts: a headset plugged in, a reboot or shutdown, and the
 * screen turning on. Plugging in can start tracking and raise the volume, and a shutdown saves
 * tracked data to the archive. Screen-on starts the alarm chain again while tracking runs in doze
 * mode with alarms.
 */
package com.evtavik.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Системные события: гарнитура (автостарт, громкость), выключение (архив), включение экрана (будильник).
 */
public class PlugInControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App app = (App) context.getApplicationContext();
        String action = intent.getAction();
        if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // State 1 means plugged in; unplugging and a missing extra (default 0) are ignored.
            if (intent.getIntExtra("state", 0) != 1)
                return;
            // ServiceWorking is checked so that plugging in again does not restart a running
            // service.
            if (app.set.AutoStartHeadset && !app.ServiceWorking)
                app.startSrv();
            if (app.set.changeVolume)
                Utils.maxVolume(context);
        } else if (Intent.ACTION_REBOOT.equals(action) || Intent.ACTION_SHUTDOWN.equals(action)) {
            if (app.dbHelper != null)
                app.dbHelper.saveAll2arc();
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            if (app.ServiceWorking && app.dozeMode && app.workingWithAlarm())
                app.setUpAlarm(1000);
        }
    }
}
