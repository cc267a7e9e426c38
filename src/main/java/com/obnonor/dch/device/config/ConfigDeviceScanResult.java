/*
 * Wraps one Wi-Fi scan entry held as a JSON object and exposes its fields through typed getters.
 * Every lookup goes through getString or getInt, so a missing or mistyped key yields "" or 0
 * instead of an exception.
 */
package com.obnonor.dch.device.config;

import com.obnonor.lib.utils.LogUtil;

import org.cylatro.utils.Wifi;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigDeviceScanResult {
	final String TAG = "ConfigDeviceScanResult";
	final String DEFAULT_5G = "RADIO_5GHz";
	JSONObject mJson;
	public ConfigDeviceScanResult(JSONObject json) {
		mJson = json;
	}
	
	public String getSSID() {
		return getString("SSID");
	}
	
	public String getMacAddress() {
		return getString("MacAddress");
	}
	
	public String getChannel() {
		return getString("Channel");
	}
	
	public int getSignalStrength() {
		return getInt("SignalStrength");
	}
	
	public String getRadioID() {
		LogUtil.d(TAG, "RadioId:" + getString("RadioID"));
		return getString("RadioID");
	}
	
	public boolean is5GHz() {
		// A missing RadioID reads as "", so the entry counts as not 5 GHz.
		return getRadioID().equals(DEFAULT_5G);
	}
	
	public boolean isOpenNetWork() {
		String security = "";
		try {
			// Only the first SupportedSecurity entry is checked; a missing or empty array throws
			// inside the try, leaving security as "", which reports the network as not open.
			security = mJson.getJSONArray("SupportedSecurity").getJSONObject(0)
					.getString("SecurityType");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return security.equals("NONE")? true:false;
	}
	
	public int getWifiLevel() {
		// Calculate the signal level to display to the user
	    int rssi = getSignalStrength();
	    return Wifi.getWifiLevelInDlink(rssi);
	}
	
	private String getString(String key) {
		String ret = "";
		try {
			ret = mJson.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	private int getInt(String key) {
		int ret = 0;
		try {
			ret = mJson.getInt(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
}
