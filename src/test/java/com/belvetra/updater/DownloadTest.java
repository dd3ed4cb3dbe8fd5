/*
 * Follows a download from the update row to the verified result. offerUpdate starts a server for a
 * small package, stores an available state with its URL and MD5 and launches the main screen.
 * tapDownload goes through the dialog into DownloadManagerActivity, and complete writes the file
 * itself and sends the completion broadcast. The tests then check the saved state, the row text,
 * the notification target and the wake lock.
 */
package com.belvetra.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.belvetra.updater.receivers.DownloadReceiver;
import com.belvetra.updater.server.UpdateServer;
import com.belvetra.updater.util.UpdaterPublic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;

public class DownloadTest extends AppTestBase {

    private UpdateServer server;
    private Activity main;
    private DownloadManager dm;

    @Before
    public void offerUpdate() throws Exception {
        File update = new File(app.getFilesDir(), "update.zip");
        byte[] data = "update package".getBytes();
        Files.write(update.toPath(), data);
        server = new UpdateServer(0, update, "2", "ANY", "daily");
        prefs.setUpdateState(1);
        prefs.setUpdateUrl(server.updateUrl());
        // %032x pads the digest's hex to 32 lowercase digits with leading zeros, the same form
        // FileChecksum produces, so the checksum matches.
        prefs.setUpdateChecksum(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))));
        dm = app.getSystemService(DownloadManager.class);
        main = launch();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Taps the update row, then Download in the dialog, and runs what that starts. */
    private void tapDownload() throws Exception {
        ListView list = main.findViewById(R.id.list);
        // Row 1 is the update row; clicking it starts DownloadDialogActivity, which the next
        // openStarted runs.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        openStarted();
        // Download starts DownloadManagerActivity, which the second openStarted runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        openStarted();
        idle();
    }

    /** The download service finishes the one request, with the file at its destination or not. */
    private File complete(boolean fetch) throws Exception {
        // The destination the app gave the download manager; with fetch false nothing is written
        // there.
        File dest = new File(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath());
        if (fetch) {
            try (InputStream in = new URL(server.updateUrl()).openStream()) {
                Files.copy(in, dest.toPath());
            }
        }
        // idle delivers the completion broadcast, so verification has run when this returns.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        idle();
        return dest;
    }

    private String notificationOpens() {
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID);
        // Short class names are relative to the app package, hence the leading dot.
        return shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName();
    }

    @Test
    public void downloadGoesToOtaFolderThenVerifiedUpdateIsOfferedForInstall() throws Exception {
        tapDownload();
        ShadowDownloadManager shadowDm = shadowOf(dm);
        assertEquals(1, shadowDm.getRequestCount());
        assertEquals(server.updateUrl(), shadowOf(shadowDm.getRequest(0)).getUri().toString());
        File expected = new File(Environment.getExternalStorageDirectory(), "ota/update.zip");
        assertEquals(expected.getPath(), shadowOf(shadowDm.getRequest(0)).getDestination().getPath());
        assertEquals(expected.getPath(), prefs.getUpdateDownloadPath());
        assertTrue(row(main, R.id.list, 1).contains("Status: Downloading..."));

        complete(true);
        // State 3, the install row and a notification that opens PrepareUpdateActivity mark a
        // verified download; the wake lock held during the check is released.
        assertEquals(3, prefs.getUpdateState());
        assertTrue(row(main, R.id.list, 1).contains("Status: Download complete.\nTap to install update"));
        assertEquals(".recovery.PrepareUpdateActivity", notificationOpens());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void wrongChecksumDeletesFileAndOffersDownloadAgain() throws Exception {
        // A checksum of 0 can never equal 32 hex digits, so verification fails.
        prefs.setUpdateChecksum("0");
        UpdaterPublic.md5sumCheckSuccess = true; // as after an earlier good download
        tapDownload();
        // The mismatched file is deleted, and the notification leads back to the download dialog.
        assertFalse(complete(true).exists());
        assertEquals(5, prefs.getUpdateState());
        assertEquals(".ui.DownloadDialogActivity", notificationOpens());
    }

    @Test
    public void completedDownloadWithoutFileFails() throws Exception {
        tapDownload();
        complete(false);
        // A completion broadcast with no file at the destination ends in the same state 5 as a bad
        // checksum.
        assertEquals(5, prefs.getUpdateState());
    }

    @Test
    public void tappingTheDownloadNotificationOpensDownloads() {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        idle();
        // A tap on the system download notification opens the platform's downloads list.
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void uncreatableDownloadFolderFailsWithoutRequest() throws Exception {
        String folder = app.getFilesDir() + "/missing/ota/";
        // Sets the download folder through download_path in the ota shared preferences; the app
        // cannot create it, so it shows a toast, records state 5 and enqueues no request.
        app.getSharedPreferences("ota", 0).edit().putString("download_path", folder).commit();
        tapDownload();
        assertTrue(ShadowToast.showedToast("Unable to create download directory"));
        assertEquals(5, prefs.getUpdateState());
        assertEquals(0, shadowOf(dm).getRequestCount());
    }
}
