/*
 * Wraps the app's default SharedPreferences for the updater's persisted state: download path,
 * checksum, status text, name, URL, check frequency, connection option, call number, last-check
 * time and an integer update state. Every key is looked up from string resources at call time, so
 * the Context given to the constructor supplies both the preference store and the key names. Each
 * setter opens its own Editor and writes synchronously with commit(), logging rather than throwing
 * on failure, so one call's change is on disk once it returns. The integer state written by
 * setUpdateState drives the text that getUpdateStatusString shows.
 */
package com.belvetra.updater.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belvetra.updater.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Preferences Utility
 * 
 * Used to access and write to application preferences
 * 
 */

public class Preferences {

    private static final String TAG = "Preferences";

    /**
     * Same literal values as the matching fields in Constants.
     */
    public static final String UPDATE_NAME = "name";
    public static final String UPDATE_DESCRIPTION = "description";
    public static final String UPDATE_STATUS = "status";
    
    // Download states
    public static final  int UPDATE_STATE_DEFAULT = 0;
    public static final  int UPDATE_STATE_AVAILABLE = 1;
    public static final  int UPDATE_STATE_DOWNLOADING = 2;
    public static final  int UPDATE_STATE_DOWNLOAD_FINISHED = 3;
    public static final  int UPDATE_STATE_INSTALLING = 4;
    public static final  int UPDATE_STATE_DOWNLOAD_ERROR = 5;
    public static final  int UPDATE_STATE_INSTALL_ERROR = 6;
    public static final  int UPDATE_STATE_UPDATE_COMPLETE = 7;
    public static final  int UPDATE_STATE_UPDATE_VALIDATING_MD5 = 8;
    public static final  int UPDATE_STATE_UPDATE_MD5_ERROR = 9;

    // Reference to application preferences
    private final SharedPreferences mPrefs;

    // Reference to application resources
    private final Resources mRes;
    
    /**
     * Kept for callers; the methods shown use only mPrefs and mRes.
     */
    Context context;
    /**
     * Fixed at false and never changed here, so the constructor's debug log never runs unless this
     * initial value is edited.
     */
    private Boolean showDebugOutput = false;

    public Preferences(Context ctx) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        mRes = ctx.getResources();
        context = ctx;
        if (showDebugOutput)
            Log.d(TAG, "Preference Instance set.");
    }

    /**
     * Maps the stored update state to user-facing text. The default state, and any integer outside
     * 0 to 9, both give an empty string; for example a stored 3 gives the download-complete text.
     */
    public String getUpdateStatusString() {
        String s = "";
        switch(getUpdateState()) {
        case UPDATE_STATE_DEFAULT:
            s = "";
            break;
        case UPDATE_STATE_AVAILABLE:
            s = "Available for download\nTap to download";
            break;
        case UPDATE_STATE_DOWNLOADING:
            s = "Downloading...\nThis may take some time. "
                    + "You will receive a notification once the download completes.";
            break;
        case UPDATE_STATE_DOWNLOAD_FINISHED:
            s = "Download complete.\nTap to install update";
            break;
        case UPDATE_STATE_INSTALLING:
            s = "Installing...\nPlease wait";
            break; 
        case UPDATE_STATE_DOWNLOAD_ERROR:
            s = "Error downloading update.\n Tap to restart download";
            break; 
        case UPDATE_STATE_INSTALL_ERROR:
            s = "Error installing update.\nReboot device and try again";
            break; 
        case UPDATE_STATE_UPDATE_COMPLETE:
            s = "Update complete!\nTap to dismiss";
            break; 
        case UPDATE_STATE_UPDATE_VALIDATING_MD5:
            s = "Validating update package.\nPlease wait";
            break;             
        case UPDATE_STATE_UPDATE_MD5_ERROR:
            s = "Error validating update package.\nPlease try again";
            break;
        }

        return s;
    }

    /**
     * Each getter falls back to an empty string when its key has never been written, so callers
     * cannot tell "unset" from a stored empty value.
     */
    public String getUpdateDownloadPath() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_PATH), "");
    }

    public void setUpdateDownloadPath(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes
                .getString(R.string.PREF_UPDATE_DOWNLOAD_PATH), s);
        // commit() blocks until the write reaches storage and returns false on failure; the
        // failure is only logged, so callers continue as if it succeeded.
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write update download path");
        }
    }

    public String getUpdateChecksum() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_MD5), "");
    }

    public void setUpdateChecksum(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_MD5), s);
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write update checksum");
        }
    }

    /**
     * Returns UPDATE_STATE_DEFAULT (0) when no state has been saved yet, which
     * getUpdateStatusString turns into empty text.
     */
    public int getUpdateState() {
        return mPrefs.getInt(
                mRes.getString(R.string.PREF_UPDATE_STATE), UPDATE_STATE_DEFAULT);
    }

    public void setUpdateState(int i) {
        Editor editor = mPrefs.edit();
        editor.putInt(mRes.getString(R.string.PREF_UPDATE_STATE), i);
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write update state");
        }
    }
    
    public String getUpdateStatus() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_STATUS), "");
    }

    public void setUpdateStatus(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_STATUS), s);
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write update status");
        }
    }
    
    public String getUpdateName() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_NAME), "");
    }

    public void setUpdateName(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_NAME), s);
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write update name");
        }
    }
    
    public String getUpdateUrl() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_URL), "");
    }

    public void setUpdateUrl(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes.getString(R.string.PREF_UPDATE_DOWNLOAD_URL), s);
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write update url");
        }
    }
    
    public String getUpdateFrequency() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_CHECK_FREQUENCY), "");
    }
    
    public void setUpdateFrequency(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes.getString(R.string.PREF_UPDATE_CHECK_FREQUENCY), s);
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write update frequency");
        }
    }
    
    public String getDlConnectionOption() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_CHECK_DLCONNECTION), "");
    }
    
    public void setDlConnectionOption(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes.getString(R.string.PREF_UPDATE_CHECK_DLCONNECTION), s);  
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write download connection option");
        }
    }

    public String getCallNumber() {
        return mPrefs.getString(
                mRes.getString(R.string.PREF_UPDATE_CHECK_CALLNUMBER), "");
    }
    
    public void setCallNumber(String s) {
        Editor editor = mPrefs.edit();
        editor.putString(mRes.getString(R.string.PREF_UPDATE_CHECK_CALLNUMBER), s);  
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write call number option");
        }
    }
 
    /**
     * A missing value reads as 0 milliseconds, giving the epoch Date rather than null.
     */
    public Date getLastUpdateCheck() {
        return new Date(mPrefs.getLong(
                mRes.getString(R.string.PREF_LAST_UPDATE_CHECK), 0));
    }

    /**
     * Uses epoch time 0 as the "never checked" marker and returns the resource message for it; any
     * other value is formatted with the default locale's date-time style.
     */
    public String getLastUpdateCheckString() {
        Date d = getLastUpdateCheck();
        if (d.getTime() == 0) {
            return mRes.getString(R.string.no_updatecheck_executed);
        } else {
            DateFormat df = DateFormat.getDateTimeInstance();
            return df.format(d);
        }
    }

    /**
     * Stores the time as epoch milliseconds, so passing a Date at exactly the epoch would later
     * read back as "never checked".
     */
    public void setLastUpdateCheck(Date d) {
        Editor editor = mPrefs.edit();
        editor.putLong(mRes.getString(R.string.PREF_LAST_UPDATE_CHECK),
                d.getTime());
        if (!editor.commit()) {
            Log.e(TAG, "Unable to write last update check");
        }
    }
}
