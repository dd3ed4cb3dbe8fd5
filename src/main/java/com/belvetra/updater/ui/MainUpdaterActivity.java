/*
 * Main updater screen. It shows a list with the last check time and, when the stored update state
 * is not the default, a second row with the download option and status. Taps on that row or on the
 * check button go to download, install, retry or reset steps, chosen by the update state held in
 * Preferences. updateUI rebuilds the list from Preferences on create, on resume, after state
 * resets, on each BROADCAST_UI_UPDATE_ACTION broadcast, on RefreshHandler messages and after a
 * manual check. The battery and UI-update receivers are registered only between onResume and
 * onPause.
 */
package com.belvetra.updater.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.belvetra.updater.R;
import com.belvetra.updater.diagnostics.DiagMainActivity;
import com.belvetra.updater.phone.PhoneCallSupport;
import com.belvetra.updater.receivers.BatteryStatsReceiver;
import com.belvetra.updater.receivers.DownloadReceiver;
import com.belvetra.updater.recovery.PrepareUpdateActivity;
import com.belvetra.updater.services.UpdaterService;
import com.belvetra.updater.ui.adapters.UpdatListAdapter;
import com.belvetra.updater.util.Preferences;
import com.belvetra.updater.util.UpdaterPublic;
import com.belvetra.updater.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class MainUpdaterActivity extends Activity{
		
	/**
	 * Set to this activity in onCreate and used by onPrepareOptionsMenu for the toolkit check.
	 */
	Context context;
	/**
	 * Rows shown by the adapter, each a map with "name" and "description" keys; updateUI clears
	 * and refills it.
	 */
	ArrayList<HashMap<String, String>> filesList;
	ListView list;
	UpdatListAdapter adapter;
	BroadcastReceiver batteryReceiver;
	IntentFilter batteryFilter;
	UpdateStatusReceiver statusReciver; 
	IntentFilter statusFilter;
	private Preferences mPreferences;
	
    /**
     * Action that other screens, such as UpdateDialogActivity, broadcast to make a resumed
     * instance of this screen call updateUI.
     */
    public static String BROADCAST_UI_UPDATE_ACTION = "com.belvetra.updater.UPDATEUI";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		//Handle themes here prior to calling super.oncreate
		if(Utils.getPropertyValues("ro.belvetra.theme").equals("Holo_Light_DarkActionBar")){
			// setTheme runs before super.onCreate and setContentView so that the views are
			// inflated with it; any other property value leaves the manifest theme in place.
			setTheme(android.R.style.Theme_Holo_Light_DarkActionBar);
		}
    	
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The boolean result is not used here; a recoverable failure shows a dialog whose outcome
        // comes back through onActivityResult.
        checkPlayServices();
        // mPreferences must exist before the first updateUI call and before any click handler
        // runs.
        mPreferences = new Preferences(this);
        context = this;
        //Set up the list view object
        filesList = new ArrayList<HashMap<String, String>>();
    	list = (ListView) findViewById(R.id.list);
    	adapter = new UpdatListAdapter(this,filesList);
        list.setAdapter(adapter);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	//Every row except the "last checked" row acts on the update state
            	if (position != 0) {
	                
                    // The state is read fresh on each tap, so changes made elsewhere since the
                    // last refresh still pick the right branch.
                    int state = mPreferences.getUpdateState();
                    NotificationManager notificationManager = (NotificationManager) MainUpdaterActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    switch (state) {
                        case Preferences.UPDATE_STATE_AVAILABLE:
                            Intent downloadUpdate = new Intent(getApplicationContext(), DownloadDialogActivity.class);
                            startActivity(downloadUpdate);
                            break;
                        case Preferences.UPDATE_STATE_DOWNLOADING:
                            Toast.makeText(MainUpdaterActivity.this, "Update download in progress. Please wait for the download to finish.", Toast.LENGTH_SHORT).show();
                            break;
                        case Preferences.UPDATE_STATE_DOWNLOAD_FINISHED:
                            Intent installUpdate = new Intent(getApplicationContext(), PrepareUpdateActivity.class);
                            startActivity(installUpdate);
                            break;
                        case Preferences.UPDATE_STATE_DOWNLOAD_ERROR:
                            // The stale download notification is cleared before the download
                            // dialog is reopened for a retry.
                            notificationManager.cancel(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID);
                            Intent reDLUpdate = new Intent(getApplicationContext(), DownloadDialogActivity.class);
                            startActivity(reDLUpdate);
                            break;
                        case Preferences.UPDATE_STATE_INSTALL_ERROR:
                            // This branch clears the state and the notification but does not call
                            // updateUI, so the row stays until the next refresh on resume or
                            // broadcast.
                            mPreferences.setUpdateState(Preferences.UPDATE_STATE_DEFAULT);
                            notificationManager.cancel(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID);
                            break;
                        case Preferences.UPDATE_STATE_UPDATE_COMPLETE: //Just clear state
                        	mPreferences.setUpdateState(Preferences.UPDATE_STATE_DEFAULT);
                            updateUI();
                            break;
                        case Preferences.UPDATE_STATE_UPDATE_VALIDATING_MD5:
                        	Toast.makeText(MainUpdaterActivity.this, "Validating update package. Please wait", Toast.LENGTH_SHORT).show();
                            break;
                        case Preferences.UPDATE_STATE_UPDATE_MD5_ERROR:
                            notificationManager.cancel(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID);
                            mPreferences.setUpdateState(Preferences.UPDATE_STATE_DEFAULT);
                            updateUI();
                            break;
                    }

            	}
            }
            
        });
        // Fills the list once before the buttons are wired; onResume refreshes it again right
        // after.
        updateUI();
              
        //Set up Buttons
        Button check_update = (Button)findViewById(R.id.flash_update);
        check_update.setOnClickListener(new ButtonListener(ButtonListener.CHECK));
        Button call_support = (Button)findViewById(R.id.call_support);
        call_support.setOnClickListener(new ButtonListener(ButtonListener.CALL));
        Button diagnostics = (Button)findViewById(R.id.diagnostics);
        diagnostics.setOnClickListener(new ButtonListener(ButtonListener.DIAG));

		//Set up receiver for battery level
		batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Only created here; registration waits for onResume.
		batteryReceiver = new BatteryStatsReceiver();
		
		//Set up a filter and receiver for our status updates
		statusFilter = new IntentFilter();
		statusFilter.addAction(BROADCAST_UI_UPDATE_ACTION);
		statusReciver = new UpdateStatusReceiver();
		
		
     }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is prepared; the toolkit item is hidden unless the toolkit is
		// present, which keeps launchUMTK unreachable otherwise.
		MenuItem toolkitOption = menu.findItem(R.id.main_menu_umtk);
		if(Utils.hasUmToolkit(context)){
			toolkitOption.setVisible(true);
		}else{
			toolkitOption.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_updater_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

	    // Switch based on the message id.
		switch (item.getItemId()) {
			
				case R.id.main_menu_umtk:
					launchUMTK();
				    break;
				case R.id.main_menu_about:
					showMenuAbout();
				    break;
		    } 
		// Returns false for every item, including the two handled ones.
		return false;
	}
	
    
 
	@Override
	public void onResume() {
		super.onResume();
		//Reg broadcast receivers
        registerReceiver(batteryReceiver,batteryFilter);
        registerReceiver(statusReciver,statusFilter);
        // Broadcasts sent while paused are missed, so the list is rebuilt on every resume.
        updateUI();
	}

	@Override
	public void onPause() {
		super.onPause();
		//Unregister broadcast receivers
        unregisterReceiver(batteryReceiver);
        unregisterReceiver(statusReciver);
	}

	 /**
	  * Each registered UpdateStatusReceiver, including this activity's own while it is resumed,
	  * responds by calling updateUI.
	  */
	 public void sendUIUpdateBroadcast(){
	    	//Send a broadcast from here
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_UI_UPDATE_ACTION);
			sendBroadcast(broadcast);
	    }
	 
	    public void launchUMTK(){
	    	Intent nIntent = new Intent();
	    	nIntent.setAction(Intent.ACTION_MAIN);
	    	// Explicit component by package and class; startActivity throws
	    	// ActivityNotFoundException if that package is absent.
	    	nIntent.setClassName("com.belvetra.toolkit", "com.belvetra.toolkit.SPCCheckActivity");
			startActivity(nIntent);
	    }
    
    public RefreshHandler getmRedrawHandler() {
		return mRedrawHandler;
	}

	public void setmRedrawHandler(RefreshHandler mRedrawHandler) {
		this.mRedrawHandler = mRedrawHandler;
	}

	/**
	 * Created during construction on the main thread, so its messages run on the main looper,
	 * where updateUI may touch views.
	 */
	private RefreshHandler mRedrawHandler = new RefreshHandler();

    class RefreshHandler extends Handler {
    	
      @Override
      public void handleMessage(Message msg) {
    	  updateUI();
      }

      /**
       * Removes pending what=0 messages before posting one, so calls inside the delay collapse
       * into one refresh: sleep(500) then sleep(1000) 200 ms later gives a single refresh 1000 ms
       * after the second call. Nothing blocks.
       */
      public void sleep(long delayMillis) {
          this.removeMessages(0);
          sendMessageDelayed(obtainMessage(0), delayMillis);
      }
    };
    
    /**
     * type selects the action: CHECK, CALL or DIAG. Any other value does nothing.
     */
    class ButtonListener implements View.OnClickListener {
    	
    	private static final int CHECK = 1;
    	private static final int CALL = 2;
    	private static final int DIAG = 3;
    	private int type;
    	NotificationManager notificationManager;
    	
    	public ButtonListener(int type){
    		this.type = type;
    		// The notification manager is fetched once per listener and reused on each click.
    		notificationManager = (NotificationManager) MainUpdaterActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
    	}
    	
    	@Override
    	public void onClick(View v) {
    		switch (this.type) {
    		case CHECK:

                // Same state dispatch as the list row, except that INSTALL_ERROR and the default
                // case start a new check.
                int state = mPreferences.getUpdateState();

                switch (state) {
                    case Preferences.UPDATE_STATE_AVAILABLE:
                        Intent downloadUpdate = new Intent(getApplicationContext(), DownloadDialogActivity.class);
                        startActivity(downloadUpdate);
                        break;
                    case Preferences.UPDATE_STATE_DOWNLOADING:
                        Toast.makeText(MainUpdaterActivity.this, "Update download in progress. Please wait for the download to finish.", Toast.LENGTH_SHORT).show();
                        break;
                    case Preferences.UPDATE_STATE_DOWNLOAD_FINISHED:
                        Intent installUpdate = new Intent(getApplicationContext(), PrepareUpdateActivity.class);
                        startActivity(installUpdate);
                        break;
                    case Preferences.UPDATE_STATE_DOWNLOAD_ERROR:
                        notificationManager.cancel(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID);
                        Intent reDLUpdate = new Intent(getApplicationContext(), DownloadDialogActivity.class);
                        startActivity(reDLUpdate);
                        break;
                    case Preferences.UPDATE_STATE_INSTALL_ERROR:
                        // Clears the notification and runs a fresh check without resetting the
                        // stored state.
                        notificationManager.cancel(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID);
                        new CheckForUpdates().execute("");
                        break;
                    case Preferences.UPDATE_STATE_UPDATE_COMPLETE: //Just clear state
                    	mPreferences.setUpdateState(Preferences.UPDATE_STATE_DEFAULT);
                        updateUI();
                        break;
                    case Preferences.UPDATE_STATE_UPDATE_VALIDATING_MD5:
                    	Toast.makeText(MainUpdaterActivity.this, "Validating update package. Please wait", Toast.LENGTH_SHORT).show();
                        break;
                    case Preferences.UPDATE_STATE_UPDATE_MD5_ERROR:
                        notificationManager.cancel(DownloadReceiver.DOWNLOAD_NOTIFICATION_ID);
                        mPreferences.setUpdateState(Preferences.UPDATE_STATE_DEFAULT);
                        updateUI();
                        break;
                    default:
                        // Covers UPDATE_STATE_DEFAULT and any value not listed above.
                        new CheckForUpdates().execute("");
                        break;
                }
    			break;
    			
    		case CALL:

    			// A new PhoneCallSupport is built on each click.
    			PhoneCallSupport call = new PhoneCallSupport(MainUpdaterActivity.this);
    			call.makePhoneCall();
    			break;
    			
    		case DIAG:
				Intent diag = new Intent(getApplicationContext(), DiagMainActivity.class);
				startActivity(diag);
				break;
    		
    		default:
    			break;
    		}
    	
    	}
    	/**
    	 * onPreExecute shows the dialog on the UI thread, doInBackground runs on a worker thread,
    	 * and onPostExecute dismisses the dialog on the UI thread; the "" argument is never read.
    	 */
    	public class CheckForUpdates extends AsyncTask<String, Void, String> {
    		
    		ProgressDialog myProgressDialog = null;
    		
    		@Override
    		protected void onPostExecute(String result) {
    			
    			myProgressDialog.dismiss();
    			updateUI();

    			// The toast appears only when the UpdaterPublic flags show a finished, successful
    			// check with no update; if the check is still running after the wait, none is
    			// shown.
    			if(!UpdaterPublic.checkInProgress && UpdaterPublic.checkInSuccess && !UpdaterPublic.updateAvailable){
    				Toast.makeText(MainUpdaterActivity.this, "No update available, please try again later.", Toast.LENGTH_SHORT).show();
    			
    			}
    		}
    		@Override
    		protected String doInBackground(String... params) {
    			Intent myIntent = new Intent(getApplicationContext(), UpdaterService.class);
    			// The boolean extra marks this service start as a manual check.
    			myIntent.putExtra("manual_check",true);
    			startService(myIntent);

    			//Give the service a moment to run its check
    			try {
					// A fixed 2000 ms wait, not a completion signal; an interrupt only ends the
					// wait early.
					Thread.sleep(2*1000);		
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
    			return null;
    		}
    		@Override
    		protected void onPreExecute(){
    			super.onPreExecute();
    			myProgressDialog = ProgressDialog.show(MainUpdaterActivity.this, "Please wait...","Checking for available updates...",true);
    		}
    		
    		//End class check update
    	}
  	//End onClickListener Class
    	
    }
    
    /**
     * Row 0 is always the last-check row, which the item listener skips by position; the update
     * row is added only for a non-default state. Example: state DOWNLOADING with option "WIFI"
     * gives two rows, the second named "System update available\nDownload option: WiFi only".
     */
    private void updateUI(){

    	Preferences prefs = new Preferences(getApplicationContext());
		String lastCheck = prefs.getLastUpdateCheckString();
		// The list is cleared in place because the adapter was built on this same list object.
		filesList.clear();
		
        HashMap<String, String> lastCheckItem= new HashMap<String,String>();
        lastCheckItem.put("name", "Last checked:"); 
        lastCheckItem.put("description", lastCheck);
        filesList.add(lastCheckItem);

        if(mPreferences.getUpdateState() != Preferences.UPDATE_STATE_DEFAULT){
            HashMap<String, String> updateItem= new HashMap<String,String>();
            // The text maps "WIFI" and "3G" to their own labels; any other stored value keeps the
            // default text.
            String dlOptions = "Any data connection";
            if(mPreferences.getDlConnectionOption().equals("WIFI")){
                dlOptions = "WiFi only";
            }
            if(mPreferences.getDlConnectionOption().equals("3G")){
                dlOptions = "3G only";
            }

            updateItem.put("name", "System update available\nDownload option: " + dlOptions);
            updateItem.put("description", "Status: " + mPreferences.getUpdateStatusString());
            filesList.add(updateItem);
        }

        // Called on the main thread from every caller shown, as the adapter notification requires.
        adapter.notifyDataSetChanged();
	    
    }
    
   /**
    * Registered without a handler, so onReceive runs on the main thread and may call updateUI
    * directly.
    */
   public class UpdateStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent){
			updateUI();
		}

   }
    
   
   
   protected void showMenuAbout() {
		Intent i = new Intent(getApplicationContext(),UpdaterAbout.class);
		startActivity(i);
	}
	/**
	 * Request code passed to the Play Services error dialog and matched in onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i("UpdaterMain", "This device is not supported.");
	        }
	        // Returns false for any code other than SUCCESS, whether or not a dialog was shown.
	        return false;
	    }
	    return true;
	}	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	  switch(requestCode) {
	    case PLAY_SERVICES_RESOLUTION_REQUEST:
	      // A cancelled resolution closes this screen; any other result returns without reaching
	      // super.
	      if (resultCode == RESULT_CANCELED) {
	    	  Toast.makeText(this, "Google Play Services must be installed.",
                      Toast.LENGTH_SHORT).show();
	        finish();
	      }
	      return;
	  }
	 // Request codes other than the Play Services one go to the default handling.
	 super.onActivityResult(requestCode, resultCode, data);
	 }
}
