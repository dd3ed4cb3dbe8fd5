/*
 * Shared string constants for preference keys, update-record field names and a date pattern, held
 * as static finals so other classes read one copy.
 */
package com.belvetra.updater.util;

/**
 * Constants
 * 
 * Application wide constants
 */
public class Constants {

    public static final String LAST_UPDATE_CHECK_PREF = "pref_last_update_check";
    /**
     * A SimpleDateFormat-style pattern giving abbreviated weekday, two-digit day, abbreviated
     * month, four-digit year, 24-hour time and time zone.
     */
    public static final String DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";
    /**
     * These three field-name strings equal the ones redeclared in Preferences, so changing one set
     * without the other makes the two disagree.
     */
    public static final String UPDATE_STATUS = "status";
    public static final String UPDATE_NAME = "name";
    public static final String UPDATE_DESCRIPTION = "description";

    // Determines what type of check in will occur at boot.
    public static final String UPDATE_FREQ_AT_BOOT = "";

}
