/*
 * Builds and shows a non-cancelable dialog from onCreate. Download marks the update as
 * downloading, sets the static in-progress flags, tells the main screen to redraw and starts
 * DownloadManagerActivity before closing. Cancel only closes the activity and leaves the update
 * state as it was.
 */
package com.belvetra.updater.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belvetra.updater.R;
import com.belvetra.updater.download.DownloadManagerActivity;
import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.UpdaterPublic;

/**
 * Asks whether to download the system update now; Download hands on to DownloadManagerActivity.
 */
public class DownloadDialogActivity extends Activity {
	/**
	 * Read by the Download listener, which can run only after onCreate has set it.
	 */
	Preferences mPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mPreferences = new Preferences(this);

		AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
		customDialog.setIcon(R.drawable.ic_launcher);
		customDialog.setTitle("System Update Available");
		customDialog.setMessage("Download the system update now? You will receive a notification once the download completes.");
		// Not cancelable, so only the two buttons close the dialog, and each of them also finishes
		// the activity.
		customDialog.setCancelable(false);

		customDialog.setPositiveButton(
			    "Download",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	// The state and flags are set before the broadcast, so the redrawn main
			        	// screen already shows the download as running.
			        	mPreferences.setUpdateState(Preferences.UPDATE_STATE_DOWNLOADING);
			        	UpdaterPublic.updateInProgress = true;
			        	UpdaterPublic.dlInProgress = true;
			        	Intent broadcast = new Intent();
			        	broadcast.setAction(MainUpdaterActivity.BROADCAST_UI_UPDATE_ACTION);
			        	sendBroadcast(broadcast);
			        	startActivity(new Intent(DownloadDialogActivity.this, DownloadManagerActivity.class));
			        	finish();
			        }
			    }
			);

		customDialog.setNegativeButton(
				"Cancel",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	finish();
			        }
			    }
		);

		customDialog.show();
    }
}
