/*
 * Starts GPSService, then keeps this intent's worker thread busy, checking GPSService.worked once
 * a second until that flag turns false or the sleep is interrupted. It then passes the intent to
 * AlarmReceiver.completeWakefulIntent.
 */
package com.evtavik.tracker;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

public class GPSIntentService extends IntentService {
    public GPSIntentService() {
        super("GPSIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startService(new Intent(this, GPSService.class));
        try {
            while (GPSService.worked) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        AlarmReceiver.completeWakefulIntent(intent);
    }
}
