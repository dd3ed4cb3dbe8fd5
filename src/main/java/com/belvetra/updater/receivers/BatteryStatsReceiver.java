/*
 * On each battery broadcast, scales the raw level to a percentage and stores it as a string in the
 * shared Singleton.
 */
package com.belvetra.updater.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.belvetra.updater.util.Singleton;

/**
 * Keeps the battery level, as a percentage, for the rest of the app.
 */
public class BatteryStatsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer division truncates, so level 37 of scale 50 gives 74; with no extras the
        // defaults give 0.
        Singleton.getInstance().setBatteryPercent(String.valueOf(level * 100 / scale));
    }
}
