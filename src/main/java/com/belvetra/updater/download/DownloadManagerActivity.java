/*
 * Hands the update file to the system DownloadManager and shows no UI of its own apart from
 * toasts. onCreate takes the file name from the saved update URL and makes sure the download
 * folder exists. It then records the target path in Preferences, enqueues the request and always
 * finishes. Every failure path sets the download-error state, clears the UpdaterPublic progress
 * flags and broadcasts the UI update action. Completion is handled later by DownloadReceiver.
 */
package com.belvetra.updater.download;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.belvetra.updater.R;
import com.belvetra.updater.ui.MainUpdaterActivity;
import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.UpdaterPublic;

import java.io.File;

@SuppressLint("NewApi")
@TargetApi(9)
public class DownloadManagerActivity extends Activity {

    private DownloadManager dm;
    private Preferences mPreferences;
    String fileName;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mPreferences = new Preferences(this);

        // Takes everything after the last '/', so a URL ending in /files/update.zip gives
        // update.zip; with no '/' lastIndexOf is -1 and the whole URL is used.
        fileName = mPreferences.getUpdateUrl().substring(
                mPreferences.getUpdateUrl().lastIndexOf('/') + 1,
                mPreferences.getUpdateUrl().length());

        setContentView(R.layout.main);
        // set up the DownloadManager Service
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // pull the download path from saved preferences
        final SharedPreferences settings = getSharedPreferences("ota", MODE_PRIVATE);

        // Falls back to an ota folder under external storage, the same folder OnBootReceiver
        // deletes on each run.
        final String DOWNLOAD_PATH = settings.getString("download_path",
                Environment.getExternalStorageDirectory() + "/ota/");

        final DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(mPreferences.getUpdateUrl()));
        File folder = new File(DOWNLOAD_PATH);

        // create download dir if it isn't present
        if (!folder.exists()) {
            // mkdir creates only the last path level, so a missing parent directory also lands
            // here; returning early skips the enqueue and the later finish call.
            if (!folder.mkdir()) {
                Toast.makeText(getApplicationContext(),
                        "Unable to create download directory", Toast.LENGTH_LONG)
                        .show();

                UpdaterPublic.updateInProgress = false;
                UpdaterPublic.dlInProgress = false;
                mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);
                this.sendBroadcast();
                this.finish();
                return;
            }
        }
        // set update download to write to file
        File updateFile = new File(folder, fileName);

        // The path is stored before the read/write check, so it is saved even when the enqueue
        // below never happens.
        mPreferences.setUpdateDownloadPath(updateFile.getPath());

        // if we can write to the sdcard
        if (folder.canRead() && folder.canWrite()) {
            // write download to file

            request.setDestinationUri(Uri.fromFile(updateFile));
            try {
                // The returned download id is not kept here; DownloadReceiver reads it from the
                // completion broadcast instead.
                dm.enqueue(request);
            } catch (SecurityException e) {
                Toast.makeText(
                        getApplicationContext(),
                        "Unable to write to external storage. Please check that SDCARD has at least 1GB of free storage. Then try again.",
                        Toast.LENGTH_LONG).show();

                mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);
                this.sendBroadcast();
                UpdaterPublic.updateInProgress = false;
                UpdaterPublic.dlInProgress = false;
            }
        } else {

            Toast.makeText(
                    getApplicationContext(),
                    "Unable to download file to external storage. Please check SDCARD is inserted and mounted. Then try again",
                    Toast.LENGTH_LONG).show();
            mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOAD_ERROR);
            this.sendBroadcast();
            UpdaterPublic.updateInProgress = false;
            UpdaterPublic.dlInProgress = false;
        }
        this.finish();
    }
    
    public void sendBroadcast() {
        Intent i = new Intent();
        i.setAction(MainUpdaterActivity.BROADCAST_UI_UPDATE_ACTION);
        sendBroadcast(i);
    }
}
