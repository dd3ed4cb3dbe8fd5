/*
 * Static helpers for the updater: reading all, the head or the tail of a text file; deleting a
 * file tree; testing whether mobile or Wi-Fi data is connected; running shell commands for install
 * location and system properties; and reading device storage encryption status. Shell helpers log
 * failures through Singleton.doLog instead of throwing, and getPropertyValues feeds hasUmToolkit.
 * The instance doLog uses its own spew flag, separate from Singleton's static one.
 */
package com.belvetra.updater.util;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Toolbox
 */
public class Utils {

    private static String TAG = "Toolbox";
    Context context;
    private boolean spew = true;

    /**
     * Reads the property through getPropertyValues; the literal-first equals makes a null result
     * from an IOException simply count as false.
     */
    public static boolean hasUmToolkit(Context c) {
        boolean hasUmToolkit = false;
        String toolkitProp = Utils.getPropertyValues("ro.belvetra.umtk");
        if ("true".equals(toolkitProp)) {
            hasUmToolkit = true;
        }
        return hasUmToolkit;
    }

    /**
     * Read text from a file.
     * 
     * <p>
     * An ellipsis may be added where the text was truncated.
     * 
     * @param file
     *            the file to read.
     * @param limit
     *            number of bytes to read from the start of the file if
     *            positive, from the end of the file if negative, or 0 to
     *            read them all
     * @param ellipsis
     *            characters to add where the text was truncated, or
     *            {@code null} for no characters
     * @return the text content
     * @throws IOException
     *             if the file cannot be read
     */
    public static String readTextFile(File file, int limit, String ellipsis)
            throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            long size = file.length();
            // This branch runs for a positive limit, or for limit 0 when the file reports a
            // nonzero length; limit 0 with a reported length of 0 falls through to the chunked
            // read-all branch.
            if (limit > 0 || (size > 0 && limit == 0)) { // read N bytes
                // Caps the limit at the file's reported size. Example: size 100 with limit 0 gives
                // limit 100; size 100 with limit 10 keeps 10.
                if (size > 0 && (limit == 0 || size < limit))
                    limit = (int) size;
                // One extra byte makes truncation detectable: with limit 10, reading 11 bytes
                // shows there is more, so the text is cut to 10 bytes and the ellipsis appended.
                byte[] data = new byte[limit + 1];
                int n = input.read(data);
                if (n <= 0)
                    return "";
                if (n <= limit)
                    return new String(data, 0, n);
                if (ellipsis == null)
                    return new String(data, 0, limit);
                return new String(data, 0, limit) + ellipsis;
            } else if (limit < 0) { // read the last N bytes
                // Tail mode keeps two buffers of -limit bytes and swaps them each pass, so won
                // always holds the previous full chunk and buff the newest read.
                int buffSize = -limit;
                byte[] won = null;
                byte[] buff = null;
                boolean hitEnd = false;
                int n;
                do {
                    // Set from the third pass on, when a full chunk has already been discarded, so
                    // the returned tail is known to be truncated.
                    if (won != null)
                        hitEnd = true;
                    byte[] tmp = won;
                    won = buff;
                    buff = tmp; // swap won & buff
                    if (buff == null)
                        buff = new byte[buffSize];
                    n = input.read(buff);
                } while (n == buff.length); // a short read implies eof
                // if won==null then the whole file fit into buff
                if (won == null && n <= 0)
                    return "";
                if (won == null)
                    return new String(buff, 0, n);
                // Example with limit -4 over a 10-byte file: chunks hold bytes 0-3, then 4-7, then
                // the final read gets 8-9 with n=2; won (4-7) shifts left by 2 and bytes 8-9 fill
                // its end, giving 6-9 with the ellipsis in front.
                if (n > 0)
                {
                    hitEnd = true;
                    // shift the oldest bytes out of won and append the new
                    // bytes from buff
                    System.arraycopy(won, n, won, 0, won.length - n);
                    System.arraycopy(buff, 0, won, won.length - n, n);
                }

                // No ellipsis when the file fit into exactly one or two full buffers with nothing
                // skipped, e.g. a 4-byte file with limit -4, where the second read returns end of
                // file.
                if (ellipsis == null || !hitEnd)
                    return new String(won);

                return ellipsis + new String(won);
            } else { // read all
                // Used for limit 0 when the file reports length 0; reads 1024-byte chunks until a
                // short read and decodes all bytes at once with the platform charset.
                ByteArrayOutputStream w = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int n;
                do {
                    n = input.read(buff);
                    if (n > 0)
                        w.write(buff, 0, n);
                } while (n == buff.length);
                return w.toString();
            }
        } finally {
            // Closes the stream on every path, including the early returns and read exceptions.
            input.close();
        }
    }

    /**
     * Delete a file by "recursion".
     * 
     * @param f
     *            the file to delete
     * @throws IOException
     *             if the file cannot be deleted
     */
    public static void delete(final File f) throws IOException {
        // Depth-first: children are removed before their directory, since a directory must be
        // empty before File.delete can succeed on it.
        if (f.isDirectory())
            for (final File c : f.listFiles())
                delete(c);
        // The first failure stops the walk and throws, leaving any remaining siblings and parents
        // in place.
        if (!f.delete())
            throw new FileNotFoundException(TAG + ":Failed to delete file: " + f);
    }

    /**
     * Returns true only when the mobile or Wi-Fi network reports CONNECTED; connecting,
     * disconnected and unknown states all give false.
     */
    public static boolean isInternetOnAndConnected(Context context) {
        boolean result = false;
        ConnectivityManager connec = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // We also want to check if the internet is on - So, if Mobile data or
        // wifi is on
        // then return true
        if (getState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTED
                || getState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTED) {
            result = true;
        } else if (getState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.CONNECTING
                || getState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.CONNECTING) {

        } else if (getState(connec, ConnectivityManager.TYPE_MOBILE) == NetworkInfo.State.DISCONNECTED
                || getState(connec, ConnectivityManager.TYPE_WIFI) == NetworkInfo.State.DISCONNECTED) {

        }

        return result;
    }

    // A device without a mobile radio, or without WiFi, has no network info for that type.
    private static NetworkInfo.State getState(ConnectivityManager connec, int type) {
        NetworkInfo info = connec.getNetworkInfo(type);
        return info == null ? NetworkInfo.State.UNKNOWN : info.getState();
    }

    /**
     * Runs the package-manager install-location command and waits for it to exit. Exceptions are
     * logged, not rethrown, so callers get no sign of failure, and the finally block closes all
     * three process streams whether or not the command ran.
     */
    public static void setDefaultInstallToSdCard() {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("pm setInstallLocation 2");
            try {
                p.waitFor();
            } catch (final InterruptedException e) {
                Singleton.doLog(TAG, "apps2sd: InterruptedEx1");
                e.printStackTrace();
            }
        } catch (final IOException e) {
            Singleton.doLog(TAG, "apps2sd: IOEx1");
            e.printStackTrace();
        } finally {
            if (p != null) {
                try {
                    p.getOutputStream().close();
                } catch (final IOException e) {
                    Singleton.doLog(TAG, "apps2sd: IOEx2");
                    e.printStackTrace();
                }
                try {
                    p.getInputStream().close();
                } catch (final IOException e) {
                    Singleton.doLog(TAG, "apps2sd: IOEx3");
                    e.printStackTrace();
                }
                try {
                    p.getErrorStream().close();
                } catch (final IOException e) {
                    Singleton.doLog(TAG, "apps2sd: IOEx4");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get the value of the given property. Shell out to getprop browsing for
     * the value.
     */

    public static String getPropertyValues(String PRIMARY_PROP) {
        String output = "";

        try {
            // Runs getprop with the name appended and reads only the first output line. Returns an
            // empty string if the line is missing or empty, and null if starting or reading the
            // process throws an IOException, so callers must handle both.
            Process p = Runtime.getRuntime().exec("getprop " + PRIMARY_PROP);
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    p.getInputStream()));
            String input = br.readLine();

            br.close();
            // The reader is closed before the process is destroyed; destroy also covers a getprop
            // that is still running.
            p.destroy();

            if (input != null && !input.equals("")) {
                output = input;
            }

        } catch (IOException ioe) {
            output = null;
        }
        return output;
    }

    public static void trollBen() {
        String wtf = "";
        if (wtf == null) {

            Singleton.doLog("ERROR!", "Empty String equals null. NOW SERVING ICE WATER IN HELL!");

        } else if (wtf != null) {

            Singleton.doLog("YAY!", "Empty String doesn't equal null. All is well in the world!");

        } else {

            Singleton.doLog("WTF?!", "o_0");

        }
    }

    /**
     * Unlike the static Singleton.doLog, this depends on the per-instance spew flag, which starts
     * true.
     */
    public void doLog(final String d, final String m) {

        if (spew) {
            Log.d(d, m);
        }

    }
    
    /**
     * Determine Device Encryption Status
     * 
     * Required API Level 11
     */
    @TargetApi(11)
    public static int getDeviceEncryptionStatus(Context c) {
    	// Stays ENCRYPTION_STATUS_UNSUPPORTED on API levels below 11 or when the device policy
    	// service is unavailable; otherwise returns the DevicePolicyManager's reported status
    	// code.
    	int encrypted = DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
    	
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		DevicePolicyManager dpm = (DevicePolicyManager)c.getSystemService(Context.DEVICE_POLICY_SERVICE);
    		if (dpm != null) {
    			encrypted = dpm.getStorageEncryptionStatus();
    		}
    	}
    	
    	return encrypted;
    }
}
