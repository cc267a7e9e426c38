/*
 * Gathers fixed timing values, retry limits and two validation patterns used by the UI code;
 * several values are built from others, so changing a base value moves them too.
 */
package com.obnonor.dch.ui.config;

public class ConfigSpec
{
    public static final int CHECK_TIME_OUT_MINSECOND = 1000 * 6;
    public static final int CHECK_TIME_OUT_ON_EVENT = 1000 * 20;

    /** 
     * The default wait time.
     */
    public static final int DEFAULT_SECOND = 1000;

    public static final int DEFAULT_WAITTING_MOBILE_CONNECT_TO_TARGET_MINSECOND = 1000 * 10;

    static public final int TIMEOUT_BONJOUR_CONNECT_TO_DEVICE = 40; // second
    static public final int RELOGIN_RETRY_MAX_COUNT = 3;
    static public final int REFINISH_RETRY_MAX_COUNT = 3;

    static public final int MAX_TRY_CONNECT_TO_DEVICE_SSID_COUNT = 10;

    public static final int DEFAULT_RESCAN_MOBILE_SSID_MINSECOND = 1000 * 5;

    /**
     * Derived from DEFAULT_SECOND, so this is 10000 and DELAY_TO_GO_TO_DEVICE_LIST below is 7000.
     */
    static public final int WAITTING_FOR_DEVICE_CONNECT = DEFAULT_SECOND * 10;

    static public final int DELAY_TO_GO_TO_DEVICE_LIST = DEFAULT_SECOND * 7;
    /**
     * Takes its value, 5000, from DEFAULT_RESCAN_MOBILE_SSID_MINSECOND rather than from
     * DEFAULT_SECOND.
     */
    static public final int WAITTING_FOR_MIGRATION_TIME_OUT = DEFAULT_RESCAN_MOBILE_SSID_MINSECOND;
    public static final int ZWAVE_PAIR_MINSECOND = DEFAULT_SECOND * 5;

    public static final int ZWAVE_PAIR_MAX_TIMEOUT_SECOND = 35;
    public static final int BONJOUR_MAX_TIMEOUT_SECOND = 25;
    public static final int IPCAM_DISABLE_AP_MODE_TIMEOUT_SECOND = 10;
    public static final int SETAPMODE_WAIT_TIME = 5;
    public static final int GATEWAY_VIRTUAL_DEVICE_LIMIT_SIZE = 20;

    /**
     * Captures the text inside each bracket pair that holds no bracket itself, so "[a][b]" yields
     * "a" and then "b".
     */
    public static final String QRINFO_REGEX = "\\[([^\\[\\]]+)\\]";
    
    /**
     * Accepts one or more ASCII letters or digits only; an empty string or one with a space fails.
     */
    public static final String PASSWORD_REGEX = "^[a-zA-Z0-9]+$";
}
