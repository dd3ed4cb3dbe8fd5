/*
 * Reacts to DownloadManager broadcasts: a notification click opens the system downloads list, and
 * a completed download is looked up by id to find its local file. FinishDownload then checks that
 * file against the stored MD5 checksum. doInBackground and onPostExecute share the receiver's
 * fields fileUri, contentTitle and contentText and the static UpdaterPublic flags, so the
 * background step must finish before the notification is built. The outcome is saved to
 * Preferences as an update state and broadcast to the UI. It is also shown as a notification that
 * leads to PrepareUpdateActivity or to DownloadDialogActivity.
 */
package com.belvetra.updater.receivers;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.belvetra.updater.R;
import com.belvetra.updater.download.FileChecksum;
import com.belvetra.updater.recovery.PrepareUpdateActivity;
import com.belvetra.updater.ui.DownloadDialogActivity;
import com.belvetra.updater.ui.MainUpdaterActivity;
import com.belvetra.updater.util.AlarmAlertWakeLock;
import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.Singleton;
import com.belvetra.updater.util.UpdaterPublic;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {

    private static final String TAG = "DownloadReceiver";
    private Preferences mPreferences;
    public static Bundle extras = null;
    /**
     * A fixed id, so each new notification from this receiver replaces the previous one.
     */
    public static int DOWNLOAD_NOTIFICATION_ID = 12345654;
    private Context mContext;
    /**
     * Static, so the last received id stays visible to other classes after onReceive returns; it
     * is 0 when the broadcast carries no id.
     */
    public static long downloadId;
    private String contentText;
    private String contentTitle;
    DownloadManager dm;
    Uri fileUri;
    // Give notification
    NotificationManager notificationManager;

    @SuppressLint("NewApi")
    @Override
    public void onReceive(Context c, Intent intent) {

        mContext = c;

        mPreferences = new Preferences(c);

        Intent intentNotif = new Intent();
        intentNotif.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Needed because the activity is started from a receiver context, which has no task of its
        // own.
        intentNotif.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

        String action = intent.getAction();
        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            c.startActivity(intentNotif);
        }
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

            // getUriForDownloadedFile gives a content: URI, not the file's path, so query the
            // download manager for the local file's URI
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c1 = dm.query(query);
            // An empty cursor leaves fileUri null, which is handled below as a failed download.
            if (c1.moveToFirst()) {

                String uriString = c1.getString(c1
                        .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                String status = c1.getString(c1
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                String reason = c1.getString(c1
                        .getColumnIndex(DownloadManager.COLUMN_REASON));

                Singleton.doLog(TAG, "Status of file is " + status
                        + " for reason " + reason);
                // if there is no local uri then it is no good
                if (uriString == null) {
                    UpdaterPublic.updateInProgress = false;
                    UpdaterPublic.dlInProgress = false;
                    mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);
                    c1.close();
                    return;
                } else {
                    // Download complete and everyone is happy
                    fileUri = Uri.parse(uriString);
                }
            }
            c1.close();

            // The failure title and text set here are what onPostExecute shows, since
            // doInBackground leaves them alone when fileUri is null.
            if (fileUri == null) {
                // report failure
                UpdaterPublic.updateInProgress = false;
                UpdaterPublic.dlInProgress = false;
                contentTitle = "Update download failed";
                contentText = "Tap to restart download";

                UpdaterPublic.updateInProgress = false;
                UpdaterPublic.dlInProgress = false;
                mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);

                // Both branches run the same task; the md5sum flag it resets decides which outcome
                // the notification shows.
                new FinishDownload(c).execute();
            } else {
                // Download successful
                new FinishDownload(c).execute();
            }
        }
    }

    public void sendBroadcast() {
        Intent i = new Intent();
        i.setAction(MainUpdaterActivity.BROADCAST_UI_UPDATE_ACTION);
        mContext.sendBroadcast(i);
    }

    /**
     * onPreExecute takes a CPU wake lock and onPostExecute releases it, keeping the CPU awake from
     * before the checksum starts until the notification is posted.
     */
    private class FinishDownload extends AsyncTask<Void, Void, String> {
        private Context context;

        public FinishDownload(Context c) {
            this.context = c;
        }

        @Override
        protected void onPostExecute(String result) {
            Boolean show_notification = true;

            Notification notification;
            notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notification = new Notification(R.drawable.ic_launcher,
                    contentTitle, System.currentTimeMillis());

            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;

            // Only automatically go to installer prompt if the md5sum matches
            // the server value!
            if (UpdaterPublic.md5sumCheckSuccess) {
                // A verified download gets a notification the user cannot swipe away; any other
                // outcome uses auto-cancel, is marked a download error and is broadcast.
                notification.flags |= Notification.FLAG_NO_CLEAR;
            } else {
                UpdaterPublic.updateInProgress = false;
                UpdaterPublic.dlInProgress = false;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);
                sendBroadcast();
            }

            Intent notificationIntent;

            // Needs all three: a matching checksum, a file URI and a last path segment ending in
            // .zip; update.zip with a good checksum goes to PrepareUpdateActivity, while
            // update.bin with a good checksum still takes the error branch.
            if (UpdaterPublic.md5sumCheckSuccess && fileUri != null
                    && fileUri.getLastPathSegment().endsWith(".zip")) {

                // The file name is stored before the finished state is broadcast, so it is already
                // saved when listeners receive it.
                mPreferences.setUpdateName(fileUri.getLastPathSegment());
                notificationIntent = new Intent(context,
                        PrepareUpdateActivity.class);

                mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_FINISHED);

                sendBroadcast();

                Singleton.doLog(TAG, "File downloaded is a zip");
            } else {
                // Notify user that the download has a problem and pops
                // dialogue box

                mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);
                sendBroadcast();
                UpdaterPublic.updateInProgress = false;
                UpdaterPublic.dlInProgress = false;
                // This branch also covers a checksum mismatch, whose MD5 error state set in
                // doInBackground is overwritten here with the download error.
                notificationIntent = new Intent(context,
                        DownloadDialogActivity.class);

            }

            if (show_notification) {
                // Request code 0 and no flags; the content intent opens the activity chosen above
                // when the notification is tapped.
                PendingIntent contentIntent = PendingIntent.getActivity(
                        context, 0, notificationIntent, 0);

                notification.setLatestEventInfo(context, contentTitle,
                        contentText, contentIntent);
                notificationManager.notify(DOWNLOAD_NOTIFICATION_ID,
                        notification);
            }
            // Paired with the acquire in onPreExecute; it runs on every path through this method.
            AlarmAlertWakeLock.releaseCpuLock();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Reset first so a result from an earlier download never carries over; it stays false
            // when fileUri is null.
            UpdaterPublic.md5sumCheckSuccess = false;
            if (fileUri != null) {

                File f = new File(fileUri.getPath());
                try {

                    mPreferences.setUpdateState(Preferences.UPDATE_STATE_UPDATE_VALIDATING_MD5);
                    sendBroadcast();
                    // Start getting md5 of downloaded file
                    String downloadmd5sum = FileChecksum.getMD5Checksum(fileUri
                            .getPath());

                    // A null checksum, or one not equal to the value stored in Preferences, counts
                    // as a mismatch.
                    if (downloadmd5sum != null
                            && downloadmd5sum
                                    .equals(mPreferences.getUpdateChecksum())) {

                        UpdaterPublic.md5sumCheckSuccess = true;
                        System.out.println("Md5sum matches!!!!! ");
                    }

                    System.out.println("Server says key should be "
                            + UpdaterPublic.updateMd5sum);
                    System.out.println("key comparison to " + downloadmd5sum);

                    if (UpdaterPublic.md5sumCheckSuccess) {
                        // md5sum match so make decisions
                        UpdaterPublic.dlComplete = true;
                        contentTitle = "System update download";
                        contentText = "Download is complete! ";
                        UpdaterPublic.dlInProgress = false;

                        System.out.println("key complete and valid"
                                + fileUri.getLastPathSegment());

                    } else {
                        // checksum is invalid
                        mPreferences.setUpdateState(Preferences.UPDATE_STATE_UPDATE_MD5_ERROR);
                        sendBroadcast();

                        contentTitle = "System update download";
                        contentText = "Error invalid checksum";

                        // delete the invalid file
                        f.delete();
                        UpdaterPublic.updateInProgress = false;
                        UpdaterPublic.dlInProgress = false;
                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    // Any exception while hashing or comparing is treated as a download error, and
                    // the downloaded file is deleted as well.
                    mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);
                    sendBroadcast();

                    contentTitle = "System update download";
                    contentText = "Tap to redownload the update";
                    UpdaterPublic.updateInProgress = false;
                    UpdaterPublic.dlInProgress = false;
                    f.delete();

                }

            }

            // The result is unused; onPostExecute reads the outer fields instead.
            return null;
        }

        @Override
        protected void onPreExecute() {
            AlarmAlertWakeLock.acquireCpuWakeLock(context);
        }

    }

}
