/*
 * Each time it receives a broadcast, it deletes the ota folder under external storage, shows or
 * hides the LauncherMain component according to a system property, and schedules repeating update
 * checks. scheduleUpdate and cancelUpdateChecks build matching PendingIntents for UpdaterService,
 * so cancelling drops the alarm that scheduling set. getCheckInInterval turns the saved frequency
 * setting into seconds, which onReceive multiplies by 1000 before scheduling.
 */
package com.belvetra.updater.receivers;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.belvetra.updater.services.UpdaterService;
import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.Singleton;
import com.belvetra.updater.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class OnBootReceiver extends BroadcastReceiver {

    private static final String TAG = "UpdaterBootReceiver";
    public static final int UPDATER_ALARM_ID = 1337;
    private static final String DELETE_FOLDER = "/ota";
    static Preferences mPreferences;

    @Override
    public void onReceive(Context c, Intent intent) {
        mPreferences = new Preferences(c);
        // clean up the ota directory IF it exists
        File directory = new File(Environment.getExternalStorageDirectory()
                .getPath() + DELETE_FOLDER);
        // Only an existing, writable directory is deleted; a missing folder or a plain file is
        // left alone, and an IOException is only printed.
        if (directory != null && directory.isDirectory() && directory.canWrite()) {

            try {
                Utils.delete(directory);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Check if we are to make the launcher icon hidden on screen
        determineHiddenMain(c);

        // Interval between update checks in milliseconds
        final long UPDATE_FREQ = getCheckInInterval(c) * 1000L;

        // Let's schedule an update
        scheduleUpdate(c, UPDATE_FREQ);
    }

    /**
     * Schedule repeating update checks at the given interval
     * 
     * @param context
     * @param updateFreq
     *            is in milliseconds
     */
    public static void scheduleUpdate(Context context, long updateFreq) {
        mPreferences = new Preferences(context);
        // The first alarm is due one interval after the last recorded check; if that moment has
        // already passed, AlarmManager fires it right away.
        Date lastCheck = mPreferences.getLastUpdateCheck();

        Log.d(TAG, "Scheduling alarm to go off every " + updateFreq
                + " seconds!");

        Intent i = new Intent(context, UpdaterService.class);
        i.putExtra("manual_check", false);
        PendingIntent pi = PendingIntent.getService(context, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Log.d(TAG, "Last check on " + lastCheck.toString());
        Singleton.doLog(TAG, "Update Frequency " + updateFreq);
        Singleton.doLog(TAG, "Setting alarm for UpdateService");
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // Cancelling first replaces any alarm left from a previous call, since the same service
        // intent and request code 0 identify it.
        am.cancel(pi);
        am.setRepeating(AlarmManager.RTC_WAKEUP, lastCheck.getTime()
                + updateFreq, updateFreq, pi);
    }

    /**
     * Cancel update checks!
     * 
     * @param context
     */
    public static void cancelUpdateChecks(Context context) {
        Intent i = new Intent(context, UpdaterService.class);
        // Extras are not part of PendingIntent matching, so this intent without manual_check still
        // matches and cancels the alarm set in scheduleUpdate.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        Singleton.doLog(TAG, "Canceling any previous alarms");
        am.cancel(pi);
    }

    @SuppressLint("DefaultLocale")
    public static  int getCheckInInterval(Context context) {
        Preferences prefs = new Preferences(context);
        // 43200 seconds is 12 hours; any setting not listed below keeps this default.
        int intervalSeconds = 43200;
        String description = "twice daily (default)";

        // Better to convert it all to lowercase for comparison.
        String response = prefs.getUpdateFrequency().toLowerCase();
        if (response.equals("daily")) {
            intervalSeconds = 86400;
            description = "daily";
        } else if (response.equals("weekly")) {
            // For weekly, onReceive schedules 604,800 × 1000 = 604,800,000 ms between checks.
            intervalSeconds = 604800;
            description = "weekly";
        } else if (response.equals("bi-weekly")) {
            // Bi-weekly is 1,209,600 seconds, and monthly is four weeks, 2,419,200 seconds, rather
            // than a calendar month.
            intervalSeconds = 604800 * 2;
            description = "bi-weekly";
        } else if (response.equals("monthly")) {
            intervalSeconds = 604800 * 4;
            description = "monthly";
        }

        Singleton.doLog(TAG, "checkin interval set to " + description);
        return intervalSeconds;
    }

    // The icon can be hidden on the system by setting the
    // ro.belvetra.updater property to hidden
    private void determineHiddenMain(Context context) {
        ComponentName cn = new ComponentName("com.belvetra.updater",
                "com.belvetra.updater.ui.LauncherMain");
        // Any value other than hidden enables the component again, so clearing the property shows
        // the icon on the next run; DONT_KILL_APP keeps this process alive while the component
        // state changes.
        if (Utils.getPropertyValues("ro.belvetra.updater").equals("hidden")) {
            Singleton.doLog(TAG, "Hide updater app");
            context.getPackageManager().setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } else {
            Singleton.doLog(TAG, "Show updater app");
            context.getPackageManager().setComponentEnabledSetting(cn,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }

    }

}
