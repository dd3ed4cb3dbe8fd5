/*
 * Each start runs onHandleIntent on the service's worker thread: it flags a check in progress,
 * calls ServerCheckIn with device and build details, then reads the results that call leaves in
 * UpdaterPublic's static fields. On success it copies the download URL, checksum, connection
 * option and check interval into Preferences and may move the update state to available, notifying
 * only for scheduled checks. Whatever the outcome, it broadcasts the UI-update action so the main
 * screen redraws.
 */
package com.belvetra.updater.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.belvetra.updater.R;
import com.belvetra.updater.ui.MainUpdaterActivity;
import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.UpdaterPublic;
import com.belvetra.updater.webutils.ServerCheckIn;

import java.util.Date;

/**
 * Checks in with the update server off the main thread and hands what the check-in parsed to the
 * preferences that the rest of the app reads. Started by the main screen's check (manual_check
 * true) and by the alarm that OnBootReceiver sets (manual_check false).
 */
public class UpdaterService extends IntentService {

    /**
     * Public so tests can find the notification; notifying again with the same id replaces it.
     */
    public static final int UPDATE_NOTIFICATION_ID = 1338;

    public UpdaterService() {
        super("UpdaterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other code can read this flag while the blocking check-in runs; it is cleared once
        // checkIn returns.
        UpdaterPublic.checkInProgress = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String appVersion = "";
        try {
            // If the lookup fails, the version stays an empty string and the check-in still goes
            // ahead.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServerCheckIn.checkIn(UpdaterPublic.clientHandshakeCode, Build.MANUFACTURER, Build.MODEL,
                tm.getNetworkOperator(), tm.getDeviceId(), Build.DISPLAY, appVersion, "");
        UpdaterPublic.checkInProgress = false;

        // A failed check-in leaves Preferences untouched, including the last-check date.
        if (UpdaterPublic.checkInSuccess) {
            Preferences prefs = new Preferences(this);
            prefs.setLastUpdateCheck(new Date());
            prefs.setUpdateUrl(UpdaterPublic.dlURL);
            prefs.setUpdateChecksum(UpdaterPublic.updateMd5sum);
            prefs.setDlConnectionOption(UpdaterPublic.dlConnectionOption);
            prefs.setUpdateFrequency(UpdaterPublic.checkInInterval);
            // Only the default and install-error states move to available, so a later check cannot
            // push a running download or a downloaded package back to available.
            int state = prefs.getUpdateState();
            if (UpdaterPublic.updateAvailable && (state == Preferences.UPDATE_STATE_DEFAULT
                    || state == Preferences.UPDATE_STATE_INSTALL_ERROR)) {
                prefs.setUpdateState(Preferences.UPDATE_STATE_AVAILABLE);
                // A manual check comes from the main screen, which refreshes itself from the
                // broadcast below, so only scheduled checks post the notification.
                if (!intent.getBooleanExtra("manual_check", false)) {
                    notifyUpdateAvailable();
                }
            }
        }

        // Sent whether or not the check-in succeeded, so the main screen always redraws after a
        // check.
        Intent broadcast = new Intent();
        broadcast.setAction(MainUpdaterActivity.BROADCAST_UI_UPDATE_ACTION);
        sendBroadcast(broadcast);
    }

    private void notifyUpdateAvailable() {
        Notification notification = new Notification(R.drawable.ic_launcher,
                "System update available", System.currentTimeMillis());
        // Auto-cancel removes the notification once it is tapped; the tap opens
        // MainUpdaterActivity.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, MainUpdaterActivity.class), 0);
        notification.setLatestEventInfo(this, "System update available",
                "Tap to download the update", contentIntent);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                UPDATE_NOTIFICATION_ID, notification);
    }
}
