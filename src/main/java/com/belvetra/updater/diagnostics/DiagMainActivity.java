/*
 * Runs a fixed sequence of device checks (mobile data, WiFi, Bluetooth, camera, audio, memory) and
 * marks each as pass or fail in a list. doDiagnosticsChain is the single dispatcher: it starts the
 * first test whose completion flag is still false. Tests that need the user or a background wait
 * return at once, and the chain resumes from their callbacks: AsyncTask onPostExecute, dialog
 * button handlers, or onActivityResult. Each callback records the result in the adapter, sets the
 * flag, and calls the dispatcher again. When every flag is set, the results are offered for
 * sending by email.
 */
package com.belvetra.updater.diagnostics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belvetra.updater.R;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The Activity and its adapter hold all test state, so a reset restarts the Activity rather than
 * clearing fields one by one.
 */
public class DiagMainActivity extends Activity{
	private BluetoothAdapter mBluetoothAdapter;
	private WifiManager wifiManager;
	private TelephonyManager tM;
	/**
	 * Holds the pass/fail state per row; the report in sendDiagResults reads it back by row index.
	 */
	private DiagArrayAdapter mAdapter;
	
	
	/**
	 * Row positions in the list built in onCreate; they must stay in step with the order of the
	 * values array.
	 */
	private int cellTestRow = 0;
	private int wifiTestRow = 1;
	private int btTestRow = 2;
	private int camTestRow = 3;
	private int audTestRow = 4;
	private int memTestRow = 5;
	
	
	/**
	 * Created in onCreate and released in onDestroy; it plays the tone for the audio test.
	 */
	private SoundPool sPool;
	/**
	 * Sample ID returned by load and later passed to play; the sample may still be loading if
	 * played immediately after creation.
	 */
	private int soundTest;
	
	/**
	 * Both are filled by memTest as text and only read when the report is built.
	 */
	private String ramAvail;
	private String dataAvail;
	
	/**
	 * Set only when the cell test finds WiFi on and switches it off, so the final step knows
	 * whether to switch WiFi off again afterwards.
	 */
	private boolean wasWifienabled = false;
	
	/**
	 * One flag per test, each set once its test has a result; the dispatcher checks them in
	 * declaration order.
	 */
	private boolean cellTestComplete = false;
	private boolean wifiTestComplete = false;
	private boolean btTestComplete = false;
	private boolean camTestComplete = false;
	private boolean audTestComplete = false;
	private boolean memTestComplete = false;
	
	
	/**
	 * Request codes distinguish the three startActivityForResult launches in onActivityResult.
	 */
	private static final int REQUEST_CAMERA = 0;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_WIFI = 2;
	
	
	public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
       
        
        // Index in this array is the row number used by the *TestRow fields.
        String[] values = new String[] { "2G/3G Data Connection", 
        								 "WiFi Data Connection", 
        								 "Bluetooth",
        								 "Camera",
        								 "Audio",
        								 "Memory"};
       
        setContentView(R.layout.diagtestlistview);
        
        
        ListView list = (ListView) findViewById(R.id.listView1);

        mAdapter = new DiagArrayAdapter(this, values);
        list.setAdapter(mAdapter);
        
        
        Button diag_button = (Button) findViewById(R.id.button1);
        diag_button.setOnClickListener(new ButtonListener(ButtonListener.RUN_DIAG));
        Button reset_button = (Button) findViewById(R.id.reset);
        reset_button.setOnClickListener(new ButtonListener(ButtonListener.RESET_DIAG));
        
        
       
        tM = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        
        //Bluetooth obj
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        wifiManager = (WifiManager)this.getSystemService(WIFI_SERVICE);
        
        //load sound
        setVolumeControlStream(AudioManager.STREAM_MUSIC);//set hw key to control music stream
        // Allows up to 10 simultaneous streams on the music stream, which the hardware volume keys
        // now control.
        sPool = new SoundPool(10, AudioManager.STREAM_MUSIC,0);
        soundTest = sPool.load(this,R.raw.alert,1);    
        
    
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the loaded sample; the pool is not used after this.
		sPool.release();
	}
	
	
	/**
	 * Each call starts at most one test; for example, with cell and WiFi done it runs
	 * bluetoothTest, and with all six done it shows the send dialog.
	 */
	public void doDiagnosticsChain(){
		if(!cellTestComplete){
			checkCellData();
		}else if(!wifiTestComplete){
			wifiTest();
			
		}else if(!btTestComplete){
			bluetoothTest();
			
		}else if(!camTestComplete){
			cameraTest();
			
		}else if(!audTestComplete){
			audioTest();
			
		}else if(!memTestComplete){
			memTest();
		}else{
			sendDiagResults();
		}
		
	}
	
	
	
	
	/**
	 * One listener class serves both buttons; the type passed to the constructor picks the action.
	 */
	private class ButtonListener implements View.OnClickListener{
		private static final int RUN_DIAG = 1;
		private static final int RESET_DIAG = 2;
		private int type;
		
		
		public ButtonListener(int type){
			this.type = type;
		}
		
		
		@Override
		public void onClick(View v) {
			switch(type){
			case RUN_DIAG:
				doDiagnosticsChain();
			    break;
			case RESET_DIAG:
				resetDiagTest();
				break;
			}
		}
		
	}
	
	private void resetDiagTest(){
		// The string argument is not read by the task.
		new ResetDiagTest().execute(new String[] {"HI"});
	}
	
	

	
	
	private void sendDiagResults(){
		// The WiFi test turns WiFi on, so WiFi is switched back off here unless it was on before
		// the cell test disabled it.
		if(wasWifienabled == false){
			wifiManager.setWifiEnabled(false);
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Send Diagnostics Results");
		builder.setMessage("Would you like to send your diagnostic results to a customer service represenitive?");
		builder.setCancelable(false);
		builder.setPositiveButton("Send",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					StringBuilder status = new StringBuilder();
					
					
					// Each row reports FAIL unless the adapter holds true for it; the memory row
					// is summarised by the RAM and DATA figures instead.
					if(!mAdapter.getButtonState(cellTestRow)){
						status.append("DATA == FAIL\n");
					}else{
						status.append("DATA == SUCCESS\n");
					}
					if(!mAdapter.getButtonState(wifiTestRow)){
						status.append("WIFI == FAIL\n");
					}else{
						status.append("WIFI == SUCCESS\n");
					}
					if(!mAdapter.getButtonState(btTestRow)){
						status.append("BLUETOOTH == FAIL\n");
					}else{
						status.append("BLUETOOTH == SUCCESS\n");
					}
					if(!mAdapter.getButtonState(camTestRow)){
						status.append("CAMERA == FAIL\n");
					}else{
						status.append("CAMERA == SUCCESS\n");
					}
					if(!mAdapter.getButtonState(audTestRow)){
						status.append("AUDIO == FAIL\n");
					}else{
						status.append("AUDIO == SUCCESS\n");
					}
					
					
					// RAM is in whole MB from /proc/meminfo, DATA is free space in MB on the data
					// partition.
					status.append("RAM == " + ramAvail + "\n");
					status.append("DATA == " + dataAvail + "\n");
					// Adds the device ID reported by TelephonyManager.
					status.append("IMEI == " + tM.getDeviceId() + "\n");
					
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("plain/text");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@diagnostics.example" });//this will take our to our email addy
					intent.putExtra(Intent.EXTRA_SUBJECT, "DIAG RESULTS");
					intent.putExtra(Intent.EXTRA_TEXT,status.toString());
					// Lets the user pick any app that handles ACTION_SEND; the chain ends here.
					startActivity(Intent.createChooser(intent, "Send with gMail"));
				}
		});
		builder.setNegativeButton("Cancel",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//no stuff
				}
			});
		AlertDialog alert = builder.create ();
		alert.show();
	}
	

	
	
	/**
	 * Cell Data Connection
	 */
	private void checkCellData(){
		//turn off wifi
		if(wifiManager.isWifiEnabled() == true){
			// Recorded so sendDiagResults can restore the off state; WiFi is disabled so the next
			// check has to use mobile data.
			wasWifienabled = true;
			wifiManager.setWifiEnabled(false);
		}
		
		// The progress dialog and the result are handled by the task; the chain continues from its
		// onPostExecute.
		new CheckDataConnection().execute(new String[] {"HI"});
	}
	
	/**
	 * WiFi Connection
	 */
	
	private void wifiTest(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("WiFi Test");
		builder.setMessage("Please make sure WiFi is on and connected to a network.").setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// WiFi is enabled before opening the network picker; whatever result comes
						// back, the REQUEST_WIFI branch starts the connection check.
						wifiManager.setWifiEnabled(true);
						Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
						startActivityForResult(intent, DiagMainActivity.REQUEST_WIFI);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();  
	}
	
	
	
	/**
	 * Bluetooth
	 */
	private void bluetoothTest(){
		//if bluetooth is not supported
        if (mBluetoothAdapter == null) {
            // fail
        	mAdapter.setButtonState(btTestRow, false);
			// A missing adapter counts as a fail and the chain moves straight on without asking
			// the user.
			mAdapter.notifyDataSetChanged();
			btTestComplete = true;
			doDiagnosticsChain();
        }else{
        	//Bluetooth is supported, check if its enabled
        	if(!mBluetoothAdapter.isEnabled()){
        		//BT is not turned on, ask user to enable it
        		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        	    // Result arrives in onActivityResult under REQUEST_ENABLE_BT, which records pass
        	    // or fail.
        	    startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT); 
        	}else{
        		//already enabled turn it off
        		mBluetoothAdapter.disable();
        		// Being able to turn it off counts as a pass, so the test ends with Bluetooth off
        		// in both supported cases.
        		mAdapter.setButtonState(btTestRow, true);
    			mAdapter.notifyDataSetChanged();
    			btTestComplete = true;
    			doDiagnosticsChain();
        	}
        }
	}
	
	/**
	 * Camera Test
	 */
	private void cameraTest(){
		// alert user what they are about to do
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Camera Test");
		builder.setMessage("Take a picture when the camera comes up. This picture will not be stored.").setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Only whether the capture returned RESULT_OK is checked; no image data is
						// read.
						startActivityForResult(intent, DiagMainActivity.REQUEST_CAMERA);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();   
	}
	

	/**
	 * Audio Test
	 */
	private void audioTest(){
		// alert user what they are about to do
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Audio Test");
		builder.setMessage("Initiating audio test. Listen for the tone.").setCancelable(false).setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The tone starts playing and the follow-up question is shown immediately,
						// so the user answers while or after it plays.
						playSound();
						dialog.dismiss();
						audioDialog();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();  
	}
	
	private void playSound(){
		AudioManager audMan = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Reads the music stream's current volume index and passes it as both left and right
		// volume.
		float mCurrentVolume = audMan.getStreamVolume(AudioManager.STREAM_MUSIC);
		sPool.play(soundTest, mCurrentVolume, mCurrentVolume, 1, 0, 1f);
	}
	
	private void audioDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Audio Test");
		builder.setMessage("Did you hear the tone?").setCancelable(false).setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					// The user's answer is the whole test: Yes passes, No fails, and both continue
					// the chain.
					mAdapter.setButtonState(audTestRow, true);
					mAdapter.notifyDataSetChanged();
					audTestComplete = true;
					doDiagnosticsChain();
				}
		}).setNegativeButton("No",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					mAdapter.setButtonState(audTestRow, false);
					mAdapter.notifyDataSetChanged();
					audTestComplete = true;
					doDiagnosticsChain();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	/**
	 * Memory Test
	 */
	private void memTest(){
		// Data space is computed first because getRamAvail advances the chain, which shows the
		// send dialog; both fields are filled before the user can press Send.
		dataAvail = Float.toString(getDataAvail());
		ramAvail = Integer.toString(getRamAvail());
	}
	
	
	private int getRamAvail(){
		RandomAccessFile reader;
		// Returned unchanged if reading the file fails.
		int tm = 1000; //if this gets to be the value something is wrong
		
		try{
			reader = new RandomAccessFile("/proc/meminfo", "r");
			String load = reader.readLine();
			// For a line such as "X:  2048000 kB", splitting on " kB" and then on spaces leaves
			// "2048000" as the last token.
			String[] trm = load.split(" kB")[0].split(" ");
			tm = Integer.parseInt(trm[trm.length - 1]);
			// Integer division gives whole MB, e.g. 2048000 / 1024 = 2000; Math.round does not
			// change an int.
			tm = Math.round(tm/1024);
			//success
			mAdapter.setButtonState(memTestRow, true);
			mAdapter.notifyDataSetChanged();
			memTestComplete = true;
			// Called before close and return, so the next step runs inside this call.
			doDiagnosticsChain();
			reader.close();
		}catch(IOException ex){
			ex.printStackTrace();
			//fail
			mAdapter.setButtonState(memTestRow, false);
			mAdapter.notifyDataSetChanged();
			memTestComplete = true;
			doDiagnosticsChain();
		}
		
		
		return tm;
	}
	
	
	public float getDataAvail() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Bytes converted to MB as a float, e.g. 4096 × 262144 blocks = 1073741824 bytes = 1024.0.
		return  (blockSize * availableBlocks) / (1024f * 1024f);
	}
	
	
	
	
	
	/**
	 * Blocks the calling thread; the background tasks use it for their fixed waits.
	 */
	public static void sleep(long time) {
	    try {
	        Thread.sleep(time);
	    } catch(InterruptedException e) {
	        e.printStackTrace();
	    }
	}
	
	
	/* Handle results from the camera, bluetooth and wifi requests. The camera doesnt actually give
	 * results, it just checks if it took the picture or canceled taking the picture.
	 * */
	protected void onActivityResult(int requestCode, int resultCode,Intent data){
		// Each branch marks its row, sets the matching flag and calls the dispatcher, except WiFi,
		// which hands off to a background check.
		switch(requestCode){
		case REQUEST_CAMERA:
			if(resultCode != Activity.RESULT_OK){
				mAdapter.setButtonState(camTestRow, false);
				mAdapter.notifyDataSetChanged();
				camTestComplete = true;
				doDiagnosticsChain();
			}else{
				mAdapter.setButtonState(camTestRow, true);
				mAdapter.notifyDataSetChanged();
				camTestComplete = true;
				doDiagnosticsChain();
			}
			
			break;
			
		case REQUEST_ENABLE_BT:
			if(resultCode != Activity.RESULT_OK){
				mAdapter.setButtonState(btTestRow, false);
				mAdapter.notifyDataSetChanged();
				btTestComplete = true;
				doDiagnosticsChain();
			}else{
				//we turned it on so turn it back off and continue chain
				mBluetoothAdapter.disable();
				mAdapter.setButtonState(btTestRow, true);
				mAdapter.notifyDataSetChanged();
				btTestComplete = true;
				doDiagnosticsChain();
			}
			break;
		case REQUEST_WIFI:
			// Any result code, including a cancel, leads to the same connection check.
			new CheckWifiConnection().execute(new String[] {"HI"});
			break;
		}
	}
	
	
	
	
	
	/**
	 * Polls mobile network state off the UI thread, then confirms with a real HTTP fetch; returns
	 * "ONLINE" or "OFFLINE" to onPostExecute.
	 */
	private class CheckDataConnection extends AsyncTask<String, Integer, String> {
		
		ProgressDialog myProgressDialog = null;
		
		@Override
		protected String doInBackground(String... params) {
			boolean connected = false;
			
			ConnectivityManager cManager;
			cManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
			// A device without a mobile radio has no mobile network info: the test is OFFLINE.
			if (cManager != null && cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null){
				
				NetworkInfo.State streamState = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
				if (streamState.compareTo(NetworkInfo.State.CONNECTED) == 0 || streamState.compareTo(NetworkInfo.State.CONNECTING) == 0){
					//already connected or connecting
				}
                //wait a maximum of 30 seconds for mobile data to connect
                int counter = 0;
                NetworkInfo.State state;
                
                // Polls once per second up to 30 times, so it waits about 30 seconds at most; an
                // interrupt ends the wait as not connected.
                while ((counter < 30)){		                	
                    try {
                    	state = cManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                    	if (state.compareTo(NetworkInfo.State.CONNECTED)!=0) {
                    		Thread.sleep(1*1000);
                    		counter = counter+1;
                    	}else{
                    		connected = true;
                    		break;
                    	}

	                } catch (InterruptedException e) {
	                    break;
	                }  		                
                }
			}
			
			
			//we tried to connect to a server and we got a connection, try to send some data check if we actually have connection
			//if we cant then we dont actually have a connection just data channel.
			if (connected == false){
				return "OFFLINE";
				
			}//end: not connected
			else{
				// Gives the link 3 seconds to settle before the fetch.
				DiagMainActivity.sleep(3000);
				DiagWebRequest wget = new DiagWebRequest();
				String result = wget.get("http://www.google.com");
				// A null or empty response body counts as offline, even if the network reports
				// connected.
				if (result == null || result.equals("")){
					
					return "OFFLINE";
					
				}
				else {
					//network connection is good and seems to be responding				
					return "ONLINE";					
				}
			}
			
		}//END: do in background
		
		
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(DiagMainActivity.this,"Please wait...","Doing Mobile Data Connection test...", true);
		}
	
		protected void onPostExecute(String result) {
			// The flag is set whatever the outcome, so a failed cell test never blocks the later
			// tests.
			cellTestComplete = true;
			if (result.equals("ONLINE")){         
				Toast.makeText(DiagMainActivity.this,"Successfully established connection using Cellular Data", Toast.LENGTH_SHORT).show();
				mAdapter.setButtonState(cellTestRow, true);
				mAdapter.notifyDataSetChanged();
				doDiagnosticsChain();
			}else{
				Toast.makeText(DiagMainActivity.this,"Unable to connect to establish connection using Cellular Data", Toast.LENGTH_SHORT).show();
				mAdapter.setButtonState(cellTestRow, false);
				mAdapter.notifyDataSetChanged();
				doDiagnosticsChain();
			}
			// Dismissed after the chain call; the next test may already have shown its own dialog.
			myProgressDialog.dismiss();
	        
		}

			
	}//END: CheckDataConnection
	
	
	
	/**
	 * Looks for a connected and available WiFi network in up to 10 rounds, then confirms with an
	 * HTTP fetch.
	 */
	private class CheckWifiConnection extends AsyncTask<String, Integer, String> {
		
		ProgressDialog myProgressDialog = null;
		
		@Override
		protected String doInBackground(String... params) {
			boolean connected = false;
	        
			
	        int tries = 0;
			ConnectivityManager cManager;
			cManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);				
			if (cManager != null){
				// Each round sleeps 2 seconds even after a match, so success costs at least 2
				// seconds and failure about 20.
				while (tries < 10 && connected == false)
		        {
					NetworkInfo[] netInfo = cManager.getAllNetworkInfo();
		        	//if one of the connections is stablished wifi connection exit
		        	for (NetworkInfo nInfo : netInfo)
		           	{
		           		// Matches on the type name, ignoring case, and scans every network entry
		           		// in each round.
		           		if (nInfo.getTypeName().equalsIgnoreCase("WIFI"))
		           		{
		           			if (nInfo.isConnected() && nInfo.isAvailable())
		           			{
		           				connected = true;
		           			}
		           		}
		           	}
		        	//check again every 2 seconds
		        	DiagMainActivity.sleep(2000);
		        	tries = tries + 1;
		        }
			}
			
			
			//we tried to connect to a server and we got a connection, try to send some data check if we actually have connection
			//if we cant then we dont actually have a connection just data channel.
			if (connected == false){
				
				return "OFFLINE";
				
			}//end: not connected
			else{
				//the WIFI connections seems good check if we can submit some data
				DiagMainActivity.sleep(3000);
				// Same confirmation as the cell test: an empty or null body means OFFLINE.
				DiagWebRequest wget = new DiagWebRequest();
				String result = wget.get("http://www.google.com");
				if (result == null || result.equals("")){
					return "OFFLINE";
					
				}
				else {
					//network connection is good and seems to be responding				
					return "ONLINE";					
				}
			}
			
		}//END: do in background
		
		
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(DiagMainActivity.this,"Please wait...","Doing WiFi Connection test...", true);
		}
	
		protected void onPostExecute(String result) {
			// As in the cell test, completion is recorded before the result is checked.
			wifiTestComplete = true;
			if (result.equals("ONLINE")){         
				Toast.makeText(DiagMainActivity.this,"Successfully established connection using WiFi", Toast.LENGTH_SHORT).show();
				mAdapter.setButtonState(wifiTestRow, true);
				mAdapter.notifyDataSetChanged();
				doDiagnosticsChain();
			}else{				
				Toast.makeText(DiagMainActivity.this,"Unable to connect to establish connection using WiFi", Toast.LENGTH_SHORT).show();
				mAdapter.setButtonState(wifiTestRow, false);
				mAdapter.notifyDataSetChanged();
				doDiagnosticsChain();
			}
			myProgressDialog.dismiss();
	        
		}

			
	}//END: CheckWifiConnection
	

	
	/**
	 * Restarts this Activity with its original Intent, so all flags, rows and the sound pool start
	 * fresh.
	 */
	private class ResetDiagTest extends AsyncTask<String, Integer, String> {
		
		ProgressDialog myProgressDialog = null;
		
        
		
        protected void onPostExecute(String result) {
			myProgressDialog.dismiss();
		}
		protected void onPreExecute() {
			myProgressDialog = ProgressDialog.show(DiagMainActivity.this,"Please wait...","Please Wait Preparing Test", true);
		}

		@Override
		protected String doInBackground(String... arg0) {
			// Animations are suppressed both on finish and on restart, so the list appears to
			// reset in place.
			Intent intent = getIntent();
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();

			overridePendingTransition(0, 0);
			startActivity(intent);
			return "RESET";
		}
		
		
	}
	
	
	
}//END: diagtestactivity
