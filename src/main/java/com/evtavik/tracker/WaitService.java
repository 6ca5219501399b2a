/*
 * Does no work itself. START_STICKY asks the system to recreate the service after it is killed,
 * and onBind returning null refuses binding.
 */
package com.evtavik.tracker;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Держит процесс, а с ним и получатель системных событий, пока ждет подключения гарнитуры.
 */
public class WaitService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
