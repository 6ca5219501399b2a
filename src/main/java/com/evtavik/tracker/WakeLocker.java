/*
 * Static acquire and release calls manage a partial wake lock that keeps the CPU running.
 */
package com.evtavik.tracker;

import android.content.Context;
import android.os.PowerManager;

/**
 * Одна общая блокировка сна на время обработки будильника.
 */
public abstract class WakeLocker {
    private static PowerManager.WakeLock wakeLock;

    public static void acquire(Context context) {
        // Releasing first means a repeated acquire never leaves an older lock held.
        release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "evtavik:alarm");
        wakeLock.acquire();
    }

    public static void release() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        // Set to null so that a second release does nothing.
        wakeLock = null;
    }
}
