/*
 * Runs the check-in end to end against a local UpdateServer: manual checks from the main screen,
 * failed check-ins, boot cleanup and scheduling, and a scheduled check that notifies. startServer
 * sets the build the server reports as latest, points UpdaterPublic.checkInMethodURL at it and
 * sets the phone identifiers the service sends; stopServer shuts it down after each test.
 */
package com.belvetra.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.belvetra.updater.server.UpdateServer;
import com.belvetra.updater.services.UpdaterService;
import com.belvetra.updater.ui.MainUpdaterActivity;
import com.belvetra.updater.util.UpdaterPublic;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

public class CheckInTest extends AppTestBase {

    private UpdateServer server;

    private void startServer(String latestBuild) throws Exception {
        File update = new File(app.getFilesDir(), "update.zip");
        Files.write(update.toPath(), "update".getBytes());
        server = new UpdateServer(0, update, latestBuild, "WIFI", "monthly");
        UpdaterPublic.checkInMethodURL = server.checkInUrl();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId("356938035643809");
        shadowOf(tm).setNetworkOperator("310260");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Runs a service that the app started, as the device would. */
    private void runService(Intent started) {
        Robolectric.buildIntentService(UpdaterService.class, started).create().handleIntent();
        idle();
    }

    /** Taps Check for updates; the service that it starts runs while the check waits for it. */
    private Activity checkForUpdates() throws Exception {
        Activity main = launch();
        // The controller is built before the click so it can handle the intent the click starts:
        // its extras are copied over, then handleIntent runs the check on the test thread.
        IntentServiceController<UpdaterService> service =
                Robolectric.buildIntentService(UpdaterService.class, new Intent()).create();
        main.findViewById(R.id.flash_update).performClick();
        service.getIntent().replaceExtras(shadowOf(app).getNextStartedService());
        assertTrue(service.getIntent().getBooleanExtra("manual_check", false));
        service.handleIntent();
        return main;
    }

    private ScheduledAlarm boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // The boot receiver runs on the main looper, so idle delivers the broadcast before the
        // alarm it set is read.
        return shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    @Test
    public void checkOffersANewerBuild() throws Exception {
        startServer("BUILD-2");
        Activity main = checkForUpdates();
        // Row 1 appears because the server's BUILD-2 differs from the device's build, and it shows
        // the WIFI option the server sent.
        assertEquals("System update available\nDownload option: WiFi only\n"
                + "Status: Available for download\nTap to download\n", row(main, R.id.list, 1));
        // The check stored a last-check date, so row 0 no longer reads as never checked.
        assertFalse(row(main, R.id.list, 0).contains("Never checked"));
        assertEquals(server.updateUrl(), prefs.getUpdateUrl());
        assertEquals("3ac340832f29c11538fbe2d6f75e8bcc", prefs.getUpdateChecksum());
        assertEquals("WIFI", prefs.getDlConnectionOption());
        assertEquals("monthly", prefs.getUpdateFrequency());
        // A manual check posts no notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test
    public void checkOnTheLatestBuildOffersNothing() throws Exception {
        // Reporting the device's own Build.DISPLAY as the latest build makes the check find no
        // update.
        startServer(Build.DISPLAY);
        Activity main = checkForUpdates();
        assertEquals(1, ((ListView) main.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals("No update available, please try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCheckInsChangeNothing() throws Exception {
        startServer("BUILD-2");
        // A handshake code the server does not expect makes the check-in fail.
        UpdaterPublic.clientHandshakeCode = "SOMEONE_ELSE";
        runService(new Intent());
        assertFalse(UpdaterPublic.checkInSuccess);

        UpdaterPublic.clientHandshakeCode = "CLIENT_HANDSHAKE_CODE";
        // Renaming the method in the URL points at a page that does not exist, and the test
        // expects FileNotFound in checkInError.
        UpdaterPublic.checkInMethodURL = server.checkInUrl().replace("checkIn", "missing");
        runService(new Intent());
        assertFalse(UpdaterPublic.checkInSuccess);
        assertTrue(UpdaterPublic.checkInError, UpdaterPublic.checkInError.contains("FileNotFound"));
        // Neither failure touched Preferences: the state stays 0 and the last check stays at the
        // epoch.
        assertEquals(0, prefs.getUpdateState());
        assertEquals(new Date(0), prefs.getLastUpdateCheck());
    }

    @Test
    public void bootCleansUpAndSchedulesChecks() throws Exception {
        File ota = new File(Environment.getExternalStorageDirectory(), "ota");
        assertTrue(new File(ota, "partial").mkdirs());
        // With this property set, boot disables the LauncherMain alias; after the properties are
        // cleared, the next boot enables it again.
        setProperties("ro.belvetra.updater=hidden\n");
        prefs.setUpdateFrequency("Monthly");
        // 28L keeps the product in long arithmetic, since 28 * 24 * 3600 * 1000 is 2,419,200,000
        // and overflows an int. The capitalised Monthly still gives the 28-day interval.
        assertEquals(28L * 24 * 3600 * 1000, boot().interval);
        // Boot removed the leftover ota folder along with its partial subfolder.
        assertFalse(ota.exists());
        ComponentName alias = new ComponentName(app, "com.belvetra.updater.ui.LauncherMain");
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));

        setProperties("");
        prefs.setUpdateFrequency("daily");
        assertEquals(24L * 3600 * 1000, boot().interval);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(alias));

        prefs.setUpdateFrequency("");
        // An empty frequency falls back to a 12-hour interval.
        assertEquals(12L * 3600 * 1000, boot().interval);
    }

    @Test
    public void scheduledCheckNotifiesOfAnUpdate() throws Exception {
        startServer("BUILD-2");
        Intent scheduled = shadowOf(boot().operation).getSavedIntent();
        assertEquals(UpdaterService.class.getName(), scheduled.getComponent().getClassName());
        // The default of true makes this pass only when the extra is present and false.
        assertFalse(scheduled.getBooleanExtra("manual_check", true));
        runService(scheduled);
        assertEquals(1, prefs.getUpdateState());
        Intent opens = shadowOf(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(UpdaterService.UPDATE_NOTIFICATION_ID).contentIntent).getSavedIntent();
        assertEquals(MainUpdaterActivity.class.getName(), opens.getComponent().getClassName());
        // A scheduled check starts no activity; the main screen opens only from the notification.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
