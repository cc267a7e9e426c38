/*
 * Static helpers that read a value from an MDAction and coerce it to a Java type, and that build
 * argument maps for log and siren requests. The live readers call action.get(null), and the
 * getCached variants read action.getCached(). Both kinds map null or an unhandled type to a
 * default (false, 0 or null) instead of throwing. The log helpers run only for actions whose name
 * ends in "Logs", and they return a list only when the action yields a JSONArray.
 */
package com.obnonor.dch.device;

import com.obnonor.lib.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONArrayList;

public class MDActionHelper {
	public static final String TAG = "MDActionHelper";

	/**
	 * Defaults to a MaxCount of 30 and a PageOffset of 1, over the time range "All" to "All".
	 */
	public static JSONArrayList<Object> getLogs(MDAction action) {
		return getLogs(action, 30, 1, "All", "All");
	}
	
	public static JSONArrayList<Object> getLogs(MDAction action, int maxCount, int pageOffset) {
		return getLogs(action, maxCount, pageOffset, "All", "All");
	}
	
	public static JSONArrayList<Object> getLogs(MDAction action, String startTime, String endTime) {
		return getLogs(action, 30, 1, startTime, endTime);
	}
	
	/**
	 * Returns null without calling the action when its name does not end in "Logs". It also
	 * returns null when the result is null or not a JSONArray, so callers must check for null.
	 */
	public static JSONArrayList<Object> getLogs(MDAction action, int maxCount, int pageOffset, String startTime, String endTime) {
		if (!action.getName().endsWith("Logs"))
			return null;
		
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("MaxCount", maxCount);
		extras.put("PageOffset", pageOffset);
		extras.put("StartTime", startTime);
		extras.put("EndTime", endTime);
		
		Object obj = action.get(extras);
		if (obj != null && obj instanceof JSONArray) {
			return new JSONArrayList<Object>((JSONArray)obj);
		}
		
		return null;
	}
	
	/**
	 * Holds the same defaults as the short getLogs overloads, for callers that pass extras to an
	 * action themselves.
	 */
	public static Map<String, Object> defaultLogArguments() {
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("MaxCount", 30);
		extras.put("PageOffset", 1);
		extras.put("StartTime", "All");
		extras.put("EndTime", "All");
		
		return extras;
	}

	// builds the siren play arguments from the cached sound, volume and duration values
	public static Map<String, Object> setSirenAlarmPlayArguments(MDBaseDevice device) {
		// Each value goes through getCachedInt, so a missing cached value becomes 0 and a cached
		// string such as "2.5" becomes 2.
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("SoundType", getCachedInt(device.getAction("SirenAlarmSelectedSound")));
		extras.put("Volume", getCachedInt(device.getAction("SirenAlarmVolume")));
		extras.put("Duration", getCachedInt(device.getAction("SirenAlarmDuration")));
		
		return extras;
	}
	
	public static JSONArrayList<Object> getCachedLogs(MDAction action) {
		if (!action.getName().endsWith("Logs"))
			return null;
	
		Object obj = action.getCached();
		if (obj != null && obj instanceof JSONArray) {
			return new JSONArrayList<Object>((JSONArray)obj);
		}
		
		return null;
	}
	
	/**
	 * A non-zero Integer or Long reads as true. A String is true only when it equals exactly
	 * "true" (case-sensitive), and any other type reads as false.
	 */
	public static boolean getBoolean(MDAction action) {
		boolean ret = false;
		Object value = action.get(null);
		if (value != null) {
			if (value instanceof Boolean) {
				ret = (Boolean) value;

			} else if (value instanceof Integer) {
				ret = (Integer) value != 0;

			} else if (value instanceof Long) {
				ret = (Long) value != 0;

			} else if (value instanceof String) {
				ret = value.equals("true");
			}
		}
		
		return ret;
	}

	/**
	 * A Long is narrowed with intValue, so values outside the int range wrap. A String must be a
	 * plain integer, so "2.5" logs a warning and yields 0, unlike getCachedInt.
	 */
	public static int getInt(MDAction action) {
		int ret = 0;
		Object value = action.get(null);
		if (value != null) {
			if (value instanceof Integer) {
				ret = (Integer) value;
				
			} else if (value instanceof Long) {
				ret = ((Long) value).intValue();
				
			} else if (value instanceof Boolean) {
				ret = value.equals(true) ? 1 : 0;
				
			} else if (value instanceof String) {
				try {
					ret = Integer.parseInt((String) value);
				} catch (NumberFormatException e) {
					LogUtil.w(TAG, "Failed to parse value to int");
				}
			}
		}

		return ret;
	}
	
	public static long getLong(MDAction action) {
		long ret = 0;
		Object value = action.get(null);
		
		if (value == null)
			ret = 0;
		else if (value instanceof Integer)
			ret = ((Integer)value).longValue();
		else if (value instanceof Long)
			ret = (Long)value;
		else if (value instanceof Boolean)
			ret = value.equals(true) ? 1 : 0;
		else if (value instanceof String) {
			try {
				ret = Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				LogUtil.w(TAG, "Failed to parse value to long");
			}
		}
		
		return ret;
	}

	/**
	 * Only String, Integer, Boolean and Long are converted. Any other value type, such as a Double
	 * or a JSON object, gives null, the same as a missing value.
	 */
	public static String getString(MDAction action) {
		String ret = null;
		Object value = action.get(null);
		
		if (value == null)
			ret = null;
		else if (value instanceof String)
			ret = (String)value;
		else if (value instanceof Integer)
			ret = value.toString();
		else if (value instanceof Boolean)
			ret = value.toString();
		else if (value instanceof Long)
			ret = value.toString();
		
		return ret;
	}
	
	public static boolean getCachedBoolean(MDAction action) {
		boolean ret = false;
		Object value = action.getCached();
		if (value != null) {
			if (value instanceof Boolean) {
				ret = (Boolean) value;

			} else if (value instanceof Integer) {
				ret = (Integer) value != 0;

			} else if (value instanceof Long) {
				ret = (Long) value != 0;

			} else if (value instanceof String) {
				ret = value.equals("true");
			}
		}
		
		return ret;
	}

	/**
	 * Strings are parsed as double and truncated toward zero, so "2.5" gives 2 and "-2.5" gives
	 * -2. An unparsable string logs a warning and leaves 0.
	 */
	public static int getCachedInt(MDAction action) {
		int ret = 0;
		Object value = action.getCached();
		if (value != null) {
			if (value instanceof Integer) {
				ret = (Integer) value;
				
			} else if (value instanceof Long) {
				ret = ((Long) value).intValue();
				
			} else if (value instanceof Boolean) {
				ret = value.equals(true) ? 1 : 0;
				
			} else if (value instanceof String) {
				try {
					Double dbl = Double.parseDouble((String) value);
					ret = dbl.intValue();
				} catch (NumberFormatException e) {
					LogUtil.w(TAG, "Failed to parse value to int");
				}
			}
		}

		return ret;
	}

	/**
	 * Unlike getCachedInt, a string must be a whole number for Long.parseLong, so "2.5" yields 0.
	 */
	public static long getCachedLong(MDAction action) {
		long ret = 0;
		Object value = action.getCached();
		
		if (value == null)
			ret = 0;
		else if (value instanceof Integer)
			ret = ((Integer)value).longValue();
		else if (value instanceof Long)
			ret = (Long)value;
		else if (value instanceof Boolean)
			ret = value.equals(true) ? 1 : 0;
		else if (value instanceof String) {
			try {
				ret = Long.parseLong((String) value);
			} catch (NumberFormatException e) {
				LogUtil.w(TAG, "Failed to parse value to long");
			}
		}
		
		return ret;
	}

	public static String getCachedString(MDAction action) {
		String ret = null;
		Object value = action.getCached();
		
		if (value == null)
			ret = null;
		else if (value instanceof String)
			ret = (String)value;
		else if (value instanceof Integer)
			ret = value.toString();
		else if (value instanceof Boolean)
			ret = value.toString();
		else if (value instanceof Long)
			ret = value.toString();
		
		return ret;
	}

	/**
	 * A virtual device is replaced by its underlying MDDevice, so the action is bound to the
	 * physical device. Any other MDBaseDevice subtype fails the cast with ClassCastException.
	 */
	public static MDAction multiAction(MDBaseDevice device) {
		MDDevice dev = null;
		if (device instanceof MDVirtualDevice) dev = ((MDVirtualDevice)device).getDevice();
		else dev = (MDDevice)device;
		
		return new MDAction(dev, null);
	}
}
