/*
 * Foreground tracking service. On creation it sets app.ServiceWorking, shows a notification,
 * optionally holds a partial wake lock and starts location work through either App's alarm chain
 * or GPSService directly. When SpeakNear is on, it also asks App for nearby places every
 * SpeakNearPeriod seconds. onDestroy undoes each of these steps and saves the tracked data to the
 * archive, and START_STICKY lets the system recreate the service after it is killed.
 */
package com.evtavik.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Служба трекинга: запускает GPS (напрямую или цепочкой будильников) и озвучку мест рядом.
 */
public class MyService extends Service {
    App app;
    PowerManager.WakeLock wl;
    Handler handler;
    Runnable speakNear;

    //уведомление для служб переднего плана
    static Notification notification(Service s, String text) {
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) s.getSystemService(NOTIFICATION_SERVICE);
            // On Android 8 and newer, creating a channel with an existing id leaves that channel
            // in place, so calling this on every start just reuses it.
            nm.createNotificationChannel(new NotificationChannel(App.CHANNEL_ID, "Трекер", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(s, App.CHANNEL_ID);
        } else
            b = new Notification.Builder(s);
        return b.setContentTitle("Трекер").setContentText(text).setSmallIcon(R.drawable.message).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (App) getApplication();
        app.ServiceWorking = true;
        // Id 1 is this service's notification; PhotoService2 uses 2, so both can show at once.
        startForeground(1, notification(this, "Трекинг включен"));

        if (app.set.DisableSleep) {
            // A partial lock keeps the CPU running with the screen off; onDestroy releases it only
            // if it is held.
            wl = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evtavik:track");
            wl.acquire();
        }

        // Alarm mode hands location work to App's alarm chain instead of running GPSService
        // continuously.
        if (app.workingWithAlarm())
            app.setUpAlarm(1000);
        else
            startService(new Intent(this, GPSService.class));

        if (app.set.SpeakNear) {
            handler = new Handler();
            speakNear = new Runnable() {
                @Override
                public void run() {
                    // Checked on every run, so turning SpeakNear off silences it without ending
                    // the loop. Turning it on later has no effect until the service is created
                    // again, because the handler exists only if it was on at start.
                    if (app.set.SpeakNear)
                        app.getMapiaNearest();
                    handler.postDelayed(this, app.set.SpeakNearPeriod * 1000L);
                }
            };
            handler.postDelayed(speakNear, app.set.SpeakNearPeriod * 1000L);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        app.ServiceWorking = false;
        // Both are stopped whatever the mode, so whichever one was started ends.
        app.stopAlarm();
        stopService(new Intent(this, GPSService.class));
        // handler is null when SpeakNear was off at creation.
        if (handler != null)
            handler.removeCallbacks(speakNear);
        if (wl != null && wl.isHeld())
            wl.release();
        if (app.dbHelper != null)
            app.dbHelper.saveAll2arc();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
