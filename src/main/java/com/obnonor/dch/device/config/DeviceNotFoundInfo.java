/*
 * Builds the content of a device-not-found screen from one JSON entry, turning resource names into
 * drawable ids and localized strings via ReflectionUtil and the given Context. The entry's
 * next-index array decides the follow-up: either a list of reset steps wrapped in a
 * ZwaveResetInfo, or a plain target index. Any missing key or wrong type throws JSONException out
 * of the constructor.
 */
package com.obnonor.dch.device.config;

import android.content.Context;

import java.io.Serializable;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceNotFoundInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String[] mBtnString;
	private int mManualIconNameId;
	private String mDescritpion;
	private ZwaveResetInfo mZwaveResetInfo;
	private int mTargetIndex = 0;
	public DeviceNotFoundInfo(Context context, JSONObject jsonDeviceNotFoundInfo, boolean isZwave) throws JSONException {
		
		int manualIconNameId = ReflectionUtil.getDrawableResIdByName(jsonDeviceNotFoundInfo.getString("manualIcon"));
		
		String descriptionNameId  = jsonDeviceNotFoundInfo.getString("description");
		int descriptionId = ReflectionUtil.getStringResIdByName(descriptionNameId);
		String description = context.getString(descriptionId);

		JSONArray jsonBtnTitleArray = jsonDeviceNotFoundInfo.getJSONArray("btnTitle");
		// Each btnTitle name becomes a string resource id and then its text, keeping the JSON
		// order.
		int[] btnStringIdArray = new int[jsonBtnTitleArray.length()];
		String[] btnStringArray = new String[jsonBtnTitleArray.length()];
		for(int i=0; i< btnStringIdArray.length; i++) {
			btnStringIdArray[i] = ReflectionUtil.getStringResIdByName(jsonBtnTitleArray.getString(i));
			btnStringArray[i] = context.getString(btnStringIdArray[i]);
		}
		
		mManualIconNameId = manualIconNameId;
		mDescritpion = description;
		mBtnString = btnStringArray;
		
		JSONArray targetIndexArray = jsonDeviceNotFoundInfo.getJSONArray(ConfigDefaultManual.DEVICE_FLOW_NEXT_INDEX_KEY);
		// Element 1 is either an array of [titleName, iconName] pairs or an integer; optJSONArray
		// returns null for the integer, which takes the else branch.
		if (targetIndexArray.optJSONArray(1)!=null) {
			JSONArray targetIndexDescriptionArray = targetIndexArray.getJSONArray(1);
			String[] descriptionArray = new String[targetIndexDescriptionArray.length()];
			int[] iconArray = new int[targetIndexDescriptionArray.length()];
			for(int i=0; i< descriptionArray.length; i++) {
				JSONArray titleAndIcon = targetIndexDescriptionArray.getJSONArray(i);
				String string  = ReflectionUtil.getStringByName(titleAndIcon.getString(0));
				descriptionArray[i] = string;
				iconArray[i] = ReflectionUtil.getDrawableResIdByName(titleAndIcon.getString(1));
			}
			// In this branch mTargetIndex keeps its default of 0.
			mZwaveResetInfo = new ZwaveResetInfo(descriptionArray, iconArray);
		} else {
			// Here mZwaveResetInfo stays null, so getZwaveResetInfo returns null.
			mTargetIndex = targetIndexArray.getInt(1);
		}
	}

	public int getTargetIndex() {
		return mTargetIndex;
	}
	
	public int getManualIconId() {
		return mManualIconNameId;
	}
	
	public String getDescription() {
		return mDescritpion;
	}
	
	public String[] getBtnStringArray() {
		return mBtnString;
	}
	
	public ZwaveResetInfo getZwaveResetInfo() {
		return mZwaveResetInfo;
	}
}
