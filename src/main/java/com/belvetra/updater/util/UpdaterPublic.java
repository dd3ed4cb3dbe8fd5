/*
 * Process-wide mutable static settings and flags for the check-in and update flow: a web-service
 * endpoint and namespace, handshake and decline codes, and a series of response-tag prefixes
 * ending in "=" each paired with a field holding its current or default value. Nothing here
 * synchronizes access, and values reset to these initial literals whenever the process restarts.
 * The only logic is the Wi-Fi-only test on the stored connection option.
 */
package com.belvetra.updater.util;

public class UpdaterPublic {
    // Obviously you'll have to point this to your webservice and change the
    // web service method name
    public static String checkInMethodURL = "http://updates.vendor.example/updateservice/main.asmx/checkIn";
    public static String webServiceNamespace = "updateService";

    // You should include something like this as part of your handshake but
    // change
    // the code to something unique for your project
    public static String clientHandshakeCodeCheck = "HANDSHAKE=";
    /**
     * Read by other code as part of the check-in handshake.
     */
    public static String clientHandshakeCode = "CLIENT_HANDSHAKE_CODE";

    public static String declineUpdateCode = "DECLINE_UPDATE_CODE";

    // You should include something like this on your server as part of your
    // handshake but
    // change the code to something unique for your project or webservice
    // method. This is
    // what let's us know that our service returned something that we
    // recognized.
    public static String serverHandshakeCode = "SERVER_HANDSHAKE_CODE";

    // Your service response item split character
    public static String serveritemSplitCharacter = "#";

    // Your matching encoding key.
    public static String encryptionKey = "ENCRYPTION_KEY";
    /**
     * Several fields use the literal "Null" string, not a Java null, as their "no value" marker,
     * so comparisons must test against that text.
     */
    public static String encryptionError = "Null";

    // Updater specific settings
    public static String updateAvailableCheck = "DL_AVAIL=";
    /**
     * Each ...Check string is a prefix like "DL_CONN_OPT=", and the field after it holds the value
     * for that prefix with its default.
     */
    public static String dlConnectionOptionCheck = "DL_CONN_OPT=";
    public static String dlConnectionOption = "ANY";
    public static String dlURLCheck = "DL_URL=";
    public static String dlURL = "Null";
    public static String checkInIntervalCheck = "CHECKIN_INTERVAL=";
    public static String checkInInterval = "";
    public static String updateMd5sumCheck = "UPDATE_CHECKSUM=";
    public static String updateMd5sum = "Null";
    public static String updateCallNumCheck = "CUST_SERVICE_NUM=";
    public static String updateCallNum = "611";

    /**
     * Stored as the strings "no" or other text, not a boolean, so checks on it compare strings.
     */
    public static String updaterHasCheckedIn = "no";

    // Server response state and boolean checks
    public static String serverResponse = "Null";
    public static String checkInError = "Null";
    public static String serverResponseError = "Null";
    /**
     * Progress and result flags shared by every thread in the process; they start false on each
     * process launch.
     */
    public static boolean updateAvailable = false;
    public static boolean checkInSuccess = false;
    public static boolean checkInProgress = false;
    public static boolean updateInProgress = false;
    public static boolean dlInProgress = false;
    public static boolean downloadPending = false; 
    public static boolean dlComplete = false;
    public static boolean md5sumCheckSuccess = false;    

    /**
     * True only for an exact, case-sensitive "WIFI"; the default "ANY" and anything else, such as
     * "wifi", give false.
     */
    public static boolean getUpdatWifiOnly() {
        return dlConnectionOption.equals("WIFI");
    }
}
