/*
 * Shows a dialog that can't be cancelled, with the app's version name and the about_message text;
 * the version name comes from PackageManager for the app's own package. Dismiss finishes the
 * activity.
 */
package com.belvetra.updater.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belvetra.updater.R;

public class UpdaterAbout extends Activity {
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	    	super.onCreate(savedInstanceState);
	 
	    	PackageManager manager = this.getPackageManager();
	    	PackageInfo info = null;
	    	try {
	    		// Flags 0 request only the basic package info, which already includes versionName.
	    		info = manager.getPackageInfo(this.getPackageName(), 0);
	    	} catch (PackageManager.NameNotFoundException e) {
	    		// App not found
	    		e.printStackTrace();
	    	}
	    	
	    	String alertMessage = this.getResources().getString(R.string.about_message);
	    	
			AlertDialog.Builder customDialog = new AlertDialog.Builder(this);
			customDialog.setIcon(R.drawable.ic_launcher);
			customDialog.setTitle(this.getResources().getString(R.string.about_title));
			customDialog.setMessage("Ulti-Mobile System Updates" + "\n" + "Version: " +
					info.versionName + "\n\n" + alertMessage);
			// The back key does not close the dialog; only Dismiss ends the activity.
			customDialog.setCancelable(false);

			customDialog.setPositiveButton(
					"Dismiss",
				    new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int which) {
				        	//dismiss
				        	finish();
				        }
				    }
				);
			
			customDialog.show();
	    	
	    	
	    }


	public class Helper {
		
		Helper(Context c) {
			c.getString(R.string.about_message);
		}
		
	}
}
