/*
 * Holds one process-wide object, created eagerly when the class loads, that carries a battery
 * percentage string and a lazily created Bundle of string extras for sharing values between
 * components. The static doLog routes debug logging through the static spew flag.
 */
package com.belvetra.updater.util;

import android.os.Bundle;
import android.util.Log;

public class Singleton {

    /**
     * Built at class load, so getInstance never returns null and never creates a second instance.
     */
    private static Singleton instance = new Singleton();
    // Yes, thats right. i like util logs
    public static boolean spew = true;
    public String batteryPercent = "";
    public Bundle extras = null;

    protected Singleton() {

    }

    public static void doLog(String t, String m) {
        if (spew) { Log.d(t, m); }
    }

    public void setBatteryPercent(String i) {
        batteryPercent = i;
    }

    public String getBatteryPercent() {
        return batteryPercent;
    }

    // usage:
    // Singleton.getInstance().setExtra("key", "value");
    public void setExtra(String k, String v) {
        // The Bundle is created on first use by either setExtra or getExtra.
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putCharSequence(k, v);
    }

    // usage:
    // String x = Singleton.getInstance().getExtra("key");
    public String getExtra(String k) {
        // Creates an empty Bundle if none exists; a key that was never set then yields null from
        // getString.
        if (extras == null) {
            extras = new Bundle();
        }
        return extras.getString(k);
    }

    public static synchronized Singleton getInstance() {
        return instance;
    }
 }
