package com.obnonor.lib.utils;

import android.util.Log;

/**
 * Static logging wrapper; each level logs only when its flag is on.
 */
public class LogUtil {
	
	/**
	 * Declaration order is not the cascade order used by setup, where INFO ranks above DEBUG.
	 */
	public static enum DebugLevel{
		VERBOSE, INFO, DEBUG, WARNING, ERROR, NONE
	};
	
	/**
	 * These flag defaults (verbose off, all others on) match DEFAULT_DEBUG_LEVEL until setup is
	 * called.
	 */
	private final static DebugLevel DEFAULT_DEBUG_LEVEL = DebugLevel.DEBUG;
	private final static String DEFAULT_DEBUG_TAG = "Obnonor Application";
	private static final String DEFAULT_EXCEPTION_MESSAGE = "Exception";
	
	private static DebugLevel mDebugLevel = DEFAULT_DEBUG_LEVEL;
	private static String mDebugTag = DEFAULT_DEBUG_TAG;
	/**
	 * Message used by e(Exception), which has no message of its own.
	 */
	private static String mExceptionMessage = DEFAULT_EXCEPTION_MESSAGE;
	
	/**
	 * Turning on and off verbose log
	 */
	private static boolean VERBOSE = false;
	
	/**
	 * Turning on and off information log
	 */
	private static boolean INFO = true;
	
	/**
	 * Turning on and off debug log
	 */
	private static boolean DEBUG = true;
	
	/**
	 * Turning on and off warning log
	 */
	private static boolean WRANING = true;
	
	/**
	 * Turning on and off error log
	 */
	private static boolean ERROR = true;
	
	/**
	 * Sets the debug level and default tag; each level also enables the levels above it.
	 */
	public static void setup(DebugLevel debugLevel, String debugTag){
		mDebugLevel = debugLevel;
		mDebugTag = debugTag;
		
		// Statements must stay in this order because each flag ORs the one computed before it.
		// setup(INFO) turns on INFO, WARNING and ERROR, but not DEBUG or VERBOSE; NONE turns
		// everything off.
		VERBOSE = ((mDebugLevel == DebugLevel.VERBOSE));		
		DEBUG = ((mDebugLevel == DebugLevel.DEBUG) | VERBOSE);
		INFO = ((mDebugLevel == DebugLevel.INFO) | DEBUG);
		WRANING = ((mDebugLevel == DebugLevel.WARNING) | INFO);
		ERROR = (WRANING | (mDebugLevel == DebugLevel.ERROR));		
	}
	
	/**
	 * Sending Verbose Log
	 * 
	 * @param log
	 *           The message to be logged
	 * 
	 */
	public static void v(String	log) {
		v(mDebugTag, log);
	}
	
	/**
	 * Sending Verbose Log
	 * @param area
	 * 			Tag for logging
	 * @param log
	 * 			The message to be logged
	 */
	public static void v(String area, String log) {
		if (VERBOSE) {
			Log.v(area, log);
		}
	}
	
	/**
	 * Sending Debug Log
	 * 
	 * @param log
	 *           The message to be logged
	 * 
	 */
	public static void d(String	log) {
		d(mDebugTag, log);
	}
	
	/**
	 * Sending Debug Log
	 * @param area
	 * 			Tag for logging
	 * @param log
	 * 			The message to be logged
	 */
	public static void d(String area, String log) {
		if (DEBUG) {
			Log.d(area, log);
		}
	}
	
	/**
	 * Sending log information
	 * 
	 * @param log
	 *           The message to be logged
	 * 
	 */
	public static void i(String	log) {
		i(mDebugTag,  log);
	}
	
	/**
	 * Sending log information
	 * @param area
	 * 			Tag for logging
	 * @param log
	 * 			The message to be logged
	 */
	public static void i(String area, String log) {
		if (INFO) {
			Log.i(area, log);
		}
	}
	
	/**
	 * Sending log warning
	 * 
	 * @param log
	 *           The message to be logged
	 * 
	 */
	public static void w(String	log) {
		w(mDebugTag, log);
	}
	
	/**
	 * Sending log warning
	 * @param area
	 * 			Tag for logging
	 * @param log
	 * 			The message to be logged
	 */
	public static void w(String area, String log) {
		if (WRANING) {
			Log.w(area, log);
		}
	}
	
	/**
	 * Sending error log 
	 * 
	 * @param log
	 *           The message to be logged
	 * 
	 */
	public static void e(String log) {
		e(mDebugTag, log);
	}
	
	
	/**
	 * Sending error log 
	 * 
	 * @param e
	 * 			Exception
	 */
	public static void e(Exception e) {
		e(mDebugTag, mExceptionMessage, e);
	}
	
	/**
	 * Sending error log
	 * 
	 * @param area
	 * 			Tag for logging
	 * @param log
	 *           The message to be logged
	 * 
	 */
	public static void e(String area, String log) {
		if (ERROR) {
			Log.e(area, log);
		}
	}
	
	/**
	 * Sending error log
	 * @param area
	 * 			Tag for logging
	 * @param log
	 * 			The message to be logged
	 * @param e
	 * 			Exception
	 */
	public static void e(String area, String log, Exception e) {
		if (ERROR) {
			Log.e(area, log, e);
		}
	}

}
