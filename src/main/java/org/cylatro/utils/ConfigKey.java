/*
 * Shared string constants. They serve as login names, time-zone list keys, site-survey JSON field
 * names and intent extra keys, so that every caller uses the same spelling.
 */
package org.cylatro.utils;

public class ConfigKey {

    public static final String DCS_24601 = "24601";
    public static final String DCS_MEDELEINE = "Medeleine";
    public static final String DCS_SINKER = "Sinker";
    public static final String DCS_GERVAIS = "Gervais";

    /**
     * The two login names differ only in the case of the first letter: one for normal devices, one
     * for IP cameras.
     */
    public static final String LOGIN_ADMIN_NORMAL = "Admin";
    public static final String LOGIN_ADMIN_IPCAM = "admin";

    /**
     * MDTimeZoneUtil reads TIMEZONE_REGULAR as the name of the array inside the time-zone asset
     * file.
     */
    public static final String TIMEZONE_REGULAR = "regular";
    public static final String TIMEZONE_IPCAM = "ipcam";


    public static final String DEVICE_TYPE_KEY_IPCAM = "device_type_name_ipcam";
    public static final String KEY_KEY = "Key";

    // for site survey
    public static final String KEY_VDID = "VirtualModuleID";
    /**
     * These are field names read from or written to site-survey JSON. They must match the device's
     * payload exactly, including case.
     */
    public static final String KEY_VDLIST = "VirtualDeviceList";
    public static final String KEY_NODE = "node";
    public static final String KEY_SITE_SURVEY = "SiteSurvey";
    public static final String KEY_SSID = "SSID";
    public static final String KEY_SIGNAL_STRENGTH = "SignalStrength";
    public static final String KEY_AP_CLIENT = "APClient";

    // for intent extras
    public static final String INTENT_IS_IPCAM = "isIpcam";
    /**
     * KEY_IS_SITE_SURVEY sits with the intent extras despite its KEY_ prefix.
     */
    public static final String KEY_IS_SITE_SURVEY = "isSiteSurvey";
    public static final String INTENT_CONFIGURATION = "configuration";
    public static final String INTENT_GO_TARGET_PAGE_INDEX = "goTargetPageIndex";
    public static final String INTENT_BUNDLE_KIT_INFO = "bundleKitInfo";
    public static final String INTENT_WHICH_BTN_BE_SHOWN = "whichBtnBeShown";
    public static final String INTENT_TITLE = "title";
    public static final String INTENT_PWD = "pwd";
    public static final String INTENT_ZWAVE_TARGET_ID  = "zwaveTargetId";
}
