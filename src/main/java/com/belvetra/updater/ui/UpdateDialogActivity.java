/*
 * Shows a confirmation dialog, which the back key can't dismiss, for installing the update at the
 * download path stored in Preferences. Choosing Update resets the stored update state, broadcasts
 * BROADCAST_UI_UPDATE_ACTION so a resumed main screen rebuilds its list, passes the path to
 * RecoveryCommand.installUpdate and clears UpdaterPublic.updateInProgress. Choosing Cancel only
 * finishes the activity.
 */
package com.belvetra.updater.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.belvetra.updater.R;
import com.belvetra.updater.recovery.RecoveryCommand;
import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.UpdaterPublic;

public class UpdateDialogActivity extends Activity {
	Preferences mPreferences;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		// Both flags start false and are never changed, so installUpdate always gets false, false;
		// the array lets the anonymous listener read them.
		final boolean[] wipeState = new boolean[2];
		mPreferences = new Preferences(this);
		// The path is read once at creation; a later change in Preferences is not seen by the
		// dialog.
		final String updatePathString = mPreferences.getUpdateDownloadPath();

		
		String alertMessage = "Select Update to reboot and install, or select cancel to abort update.\n\nIf you choose to cancel installation now, you can select the update from the notification area when your ready to " +
				"finish installation of the update. \n";
		
		AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
		customDialog.setIcon(R.drawable.ic_launcher);
		customDialog.setTitle("System Update Available");
		customDialog.setMessage(alertMessage);
		// The dialog can be closed only with one of its two buttons.
		customDialog.setCancelable(false);


		customDialog.setPositiveButton(
			    "Update",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	//Install here
			        	Toast.makeText(UpdateDialogActivity.this, "Preparing to install update", Toast.LENGTH_SHORT).show();
			        	// The state reset and the broadcast happen before the install call, so the
			        	// main screen drops its update row first.
			        	mPreferences.setUpdateState(Preferences.UPDATE_STATE_DEFAULT);
			        	sendBroadcast();
			        	RecoveryCommand recoveryCommand = new RecoveryCommand(UpdateDialogActivity.this);
			        	recoveryCommand.installUpdate(updatePathString,wipeState[0],wipeState[1]);
			        	UpdaterPublic.updateInProgress = false;
			        	
			        	finish();
			        }
			    }
			);
		
		customDialog.setNegativeButton(
				"Cancel",
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	//Do nothing, close this activity
			        	finish();                         	
			        }
			    }
		);
		
	
		
		customDialog.show();

        
    }
    /**
     * This overload takes no arguments and sends an intent that carries only the UI-update action.
     */
    public void sendBroadcast(){
    	//Send a broadcast from here
		Intent broadcast = new Intent();
		broadcast.setAction(MainUpdaterActivity.BROADCAST_UI_UPDATE_ACTION);
		sendBroadcast(broadcast);
    }
    
}
