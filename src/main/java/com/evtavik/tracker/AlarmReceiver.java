/*
 * On each alarm broadcast, stops any running GPSIntentService and, only while MyService runs,
 * starts a new GPS fix: a wakeful GPSIntentService in alarm mode, or GPSService otherwise. In
 * alarm mode it then schedules the next alarm.
 */
package com.evtavik.tracker;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        App app = (App) context.getApplicationContext();
        if (app.dozeMode)
            WakeLocker.acquire(context);

        // A previous GPSIntentService run is stopped first so that it does not overlap the one
        // started below.
        if (app.isMyServiceRunning(GPSIntentService.class)) {
            Intent intentS = new Intent(app, GPSIntentService.class);
            app.stopService(intentS);
        }
        boolean myServiceRunning = app.isMyServiceRunning(MyService.class);
        if (myServiceRunning) {
            if (app.workingWithAlarm())
                startWakefulService(context, new Intent(context, GPSIntentService.class));
            else {
                Intent intentS = new Intent(context, GPSService.class);
                app.startService(intentS);

            }
        }

        if (app.workingWithAlarm() && myServiceRunning) {
            // GPSPeriod is multiplied by 1000, so 30 is passed to setUpAlarm as 30000; the alarm
            // is re-armed only while MyService runs, so stopping MyService ends the chain.
            app.setUpAlarm(1000 * app.set.GPSPeriod);
        }

        WakeLocker.release();

    }
}
