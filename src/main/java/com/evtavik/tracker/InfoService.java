/*
 * Speaks the current speed at a fixed period while running and keeps app.InfoServiceWorking true
 * for the rest of the app. The first announcement comes one full period after creation, not at
 * once. The period is read again on each run, so a changed PeriodPodskazokCruiseControl applies
 * from the next announcement.
 */
package com.evtavik.tracker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.util.Locale;

/**
 * Круиз-контроль: периодически говорит текущую скорость.
 */
public class InfoService extends Service {
    App app;
    Handler handler;
    Runnable hint;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        app.InfoServiceWorking = true;
        handler = new Handler();
        hint = new Runnable() {
            @Override
            public void run() {
                // curSpeed is treated as metres per second and multiplied by 3.6, then rounded:
                // 12.5 gives 45 km/h.
                app.speak(String.format(Locale.US, "Скорость %d километров в час", Math.round(app.curSpeed * 3.6)));
                handler.postDelayed(this, app.set.PeriodPodskazokCruiseControl * 1000L);
            }
        };
        handler.postDelayed(hint, app.set.PeriodPodskazokCruiseControl * 1000L);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(hint);
        app.InfoServiceWorking = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
