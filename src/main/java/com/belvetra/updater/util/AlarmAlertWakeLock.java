/*
 * Keeps one process-wide partial wake lock in a static field. Acquiring does nothing while the
 * lock is held, and releasing drops it and clears the field, so a later acquire creates a fresh
 * lock.
 */
package com.belvetra.updater.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds a partial CPU wake lock while a finished download is checked.
 */
public class AlarmAlertWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;

    public static void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock != null) {
            return;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        sCpuWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "updater:AlarmAlertWakeLock");
        sCpuWakeLock.acquire();
    }

    public static void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }
}
