/*
 * Parses the comma-separated text of a scanned QR code into device fields. The constructor first
 * checks the text against key strings from the BundleKitList.json asset; for a bundle kit, every
 * bracketed segment is collected as a separate device entry before the plain fields are split out
 * of the whole string.
 */
package com.obnonor.dch.device.config;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;

public class ConfigQrInfo {
	public ConfigQrInfo(String qrContentString) {
		if (isBoudleKit(qrContentString)) {
			getAllDeviceFromQrInfo(qrContentString);
		}
		// A limit of -1 keeps trailing empty fields, so "A,B,C,D,E," gives six entries with an
		// empty PIN; fewer than six fields throws ArrayIndexOutOfBoundsException.
		String deviceInfo[] = qrContentString.split(",",-1);
		mName = deviceInfo[0];
		mVersion = deviceInfo[1];
		mMyDlink = deviceInfo[2];
		mMac = deviceInfo[3];
		mSSID = deviceInfo[4];
		mPinCode = deviceInfo[5];
	}
	
	private final String BUNDLE_KIT = "BundleKitList.json";
	private boolean mIsBundleKit = false;
	private boolean isBoudleKit(String deviceInfo) {
		String jsonString = ReflectionUtil.loadJsonFromAsset(BUNDLE_KIT);
		try {
			JSONArray keys = new JSONArray(jsonString);
			for (int i = 0; i < keys.length(); i++) {
				String key = keys.getString(i);
				if (deviceInfo.contains(key)) {
					Pattern pattern = Pattern.compile("\\[([^\\[\\]]+)\\]");
					Matcher matcher = pattern.matcher(deviceInfo);
					// The first key found in the text decides: the result is whether any bracketed
					// segment exists, and later keys are not checked.
					mIsBundleKit = matcher.find();
					return mIsBundleKit;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mIsBundleKit;
	}
	
	private ArrayList<String> mBundleKitDevicesInfo = new ArrayList<String>();
	private void getAllDeviceFromQrInfo(String deviceInfo) {
		String qrInfo = deviceInfo;
		Pattern pattern = Pattern.compile("\\[([^\\[\\]]+)\\]");
		Matcher matcher = pattern.matcher(qrInfo);
		boolean found = matcher.find();
		while (found) {
			mBundleKitDevicesInfo.add(matcher.group(1));
			// Stops once a match ends at the last character, since no further segment can follow;
			// for "[a,b][c,d]" this collects "a,b" and then "c,d".
			if ((matcher.end() + 1) > qrInfo.length()) {
				break;
			}
			found = matcher.find(matcher.end());
		}
	}

	
	//DCS-2103,89CX,MyDLink4555,MAC,SSID,PI
	private String mName;
	private String mVersion;
	private String mMyDlink;
	private String mMac;
	private String mSSID;
	private String mPinCode;
	
	public String getDeviceName() {
		return mName;
	}
	
	public String getDeviceNameVersion() {
		// Joins name and version with no separator between them.
		return mName+mVersion;
	}
	
	public String getDeviceVersion() {
		return mVersion;
	}
	
	public String getDeviceMyDlink() {
		return mMyDlink;
	}
	
	public String getDeviceMac() {
		return mMac;
	}
	
	public String getDeviceSSID() {
		return mSSID;
	}
	
	public String getDevicePinCode() {
		return mPinCode;
	}

	public boolean isBundleKit() {
		return mIsBundleKit;
	}
	
	//may contain SSID,PI
	public ArrayList<String> getBundleKitDevicesInfo() {
		return mBundleKitDevicesInfo;
	}
	
}
