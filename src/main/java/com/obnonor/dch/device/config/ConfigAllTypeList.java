package com.obnonor.dch.device.config;

import android.content.Context;

import com.obnonor.lib.utils.LogUtil;

import java.util.ArrayList;

import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setup list read from the device list asset: one entry per device type (its title), each with
 * an icon and the models of that type. Every instance builds fresh models, so the state a setup
 * writes into one does not leak into another list.
 */
public class ConfigAllTypeList extends ArrayList<String> {
    private static final long serialVersionUID = 1L;
    private static final String TAG = "ConfigAllTypeList";
    private static final String DEVICE_LIST_NAME = "ConfigDeviceList.json";
    private static final String REGION_EU = "eu";
    private static final String REGION_NON_EU = "non_eu";

    private ArrayList<Integer> mTypeIconIds = new ArrayList<Integer>();
    private ArrayList<ArrayList<ConfigDefaultManual>> mTypeDevices = new ArrayList<ArrayList<ConfigDefaultManual>>();

    /**
     * Every model, whatever its region.
     */
    public ConfigAllTypeList(Context context) {
        load(context, false, false);
    }

    /**
     * Only the models sold in the account's region: a model marked "eu" is listed for EU accounts
     * only, one marked "non_eu" for the others only.
     */
    public ConfigAllTypeList(Context context, boolean fromEu) {
        load(context, true, fromEu);
    }

    private void load(Context context, boolean byRegion, boolean fromEu) {
        String jsonString = ReflectionUtil.loadJsonFromAsset(DEVICE_LIST_NAME);
        try {
            JSONArray types = new JSONObject(jsonString).getJSONArray("types");
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                String typeName = type.getString("name");
                ArrayList<ConfigDefaultManual> devices = new ArrayList<ConfigDefaultManual>();
                JSONArray jsonDevices = type.getJSONArray("devices");
                for (int j = 0; j < jsonDevices.length(); j++) {
                    JSONObject jsonDevice = jsonDevices.getJSONObject(j);
                    String region = jsonDevice.optString("region", "");
                    if (byRegion && ((region.equals(REGION_EU) && !fromEu) || (region.equals(REGION_NON_EU) && fromEu))) {
                        continue;
                    }
                    devices.add(new ConfigDefaultManual(context, jsonDevice, typeName));
                }
                add(context.getString(ReflectionUtil.getStringResIdByName(typeName)));
                mTypeIconIds.add(ReflectionUtil.getDrawableResIdByName(type.getString("icon")));
                mTypeDevices.add(devices);
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "Failed to read " + DEVICE_LIST_NAME + ": " + e.getMessage());
        }
    }

    public int getTypeIconResourceId(int typeIndex) {
        return mTypeIconIds.get(typeIndex);
    }

    public ArrayList<ConfigDefaultManual> getThisTypeDevices(int typeIndex) {
        return mTypeDevices.get(typeIndex);
    }

    public ConfigDefaultManual getDevice(int typeIndex, int deviceIndex) {
        return mTypeDevices.get(typeIndex).get(deviceIndex);
    }

    /**
     * Null when no model has that name.
     */
    public ConfigDefaultManual getDeviceByName(String deviceName) {
        for (ArrayList<ConfigDefaultManual> devices : mTypeDevices) {
            for (ConfigDefaultManual device : devices) {
                if (device.getDeviceName().equals(deviceName)) {
                    return device;
                }
            }
        }
        return null;
    }

    public boolean checkDeviceExistInJson(String deviceName) {
        return getDeviceByName(deviceName) != null;
    }

    /**
     * The model named by the code's name and version (Z-Wave models by name alone), carrying the
     * code's MAC address, device SSID and PIN code; null for a model not in the list.
     */
    public ConfigDefaultManual getDeviceByQrInfo(ConfigQrInfo qrInfo) {
        ConfigDefaultManual device = getDeviceByName(qrInfo.getDeviceNameVersion());
        if (device == null) {
            device = getDeviceByName(qrInfo.getDeviceName());
        }
        if (device != null) {
            device.setDeviceMac(qrInfo.getDeviceMac(), true);
            device.setDeviceSSID(qrInfo.getDeviceSSID().length() > 0 ? qrInfo.getDeviceSSID() : null);
            device.setDevicePinCode(qrInfo.getDevicePinCode().length() > 0 ? qrInfo.getDevicePinCode() : null);
        }
        return device;
    }
}
