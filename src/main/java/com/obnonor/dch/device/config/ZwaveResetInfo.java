/*
 * Holds reset steps as two parallel arrays, a description and an icon id per step, and can fetch a
 * device type's steps from the full device list.
 */
package com.obnonor.dch.device.config;

import android.content.Context;

import com.obnonor.lib.utils.LogUtil;

import java.io.Serializable;

public class ZwaveResetInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String[] mDescriptions;
	private int[] mIconIds;

	public static ZwaveResetInfo getInfoByName(Context context, String deviceType) {
		ConfigAllTypeList deviceList = new ConfigAllTypeList(context);
		LogUtil.e("Zwave", deviceList.toString());
		ConfigDefaultManual deviceObject = deviceList.getDeviceByName(deviceType);
		
		DeviceNotFoundInfo deviceNotFoundInfo = deviceObject.getDeviceNotFoundInfo();
		// Returns null when that device's entry used a plain target index rather than reset steps.
		return deviceNotFoundInfo.getZwaveResetInfo();
	}
	
	public ZwaveResetInfo(String[] descriptions, int[] iconIds) {
		mDescriptions = descriptions;
		mIconIds = iconIds;
	}
	
	public int getSize() {
		// The count follows the descriptions array; indexed access expects the icon array to have
		// the same length.
		return mDescriptions.length;
	}
	
	public String[] getDescriptions() {
		return mDescriptions;
	}

	public int[] getIconIds() {
		return mIconIds;
	}
	
	public String getDescription(int index) {
		return mDescriptions[index];
	}
	
	public int getIconId(int index) {
		return mIconIds[index];
	}
	
	
}
