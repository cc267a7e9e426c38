package com.obnonor.dch.device.config;

import android.content.Context;

import com.obnonor.dch.ui.config.ethernet.EthernetInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

import org.cylatro.utils.ConfigKey;
import org.cylatro.utils.ReflectionUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One model of the setup list: its manual pages, not-found and Ethernet info read from the device
 * list asset, and the state the setup screens fill in while this model is being set up (MAC, SSID,
 * PIN code, time zone, bundle kit flags).
 */
public class ConfigDefaultManual implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Key of the array in the "device_not_found" flow entry: index 1 holds the page to go back to,
     * or the Z-Wave reset steps.
     */
    public static final String DEVICE_FLOW_NEXT_INDEX_KEY = "nextIndex";

    private static final String FLOW_DEVICE_NOT_FOUND = "device_not_found";
    private static final String FLOW_ETHERNET = "ethernet";

    private String mDeviceName;
    private String mDeviceDisplayName;
    private String mDeviceDefaultSSID;
    private int mDeviceSmallIconId;
    private int mDeviceConnectToDeviceImageId;
    private boolean mIsZwave;
    private boolean mIsIpcam;

    private ArrayList<SetupPageInfo> mPages = new ArrayList<SetupPageInfo>();
    private DeviceNotFoundInfo mDeviceNotFoundInfo;
    private EthernetInfo mEthernetInfo;
    private int mTargetPageIndex = 0;

    // Filled in while this model is set up
    private String mDeviceMac = null;
    private String mDeviceSSID = null;
    private String mDevicePinCode = null;
    private String mDeviceTimeZone = null;
    private String mDeviceTimeZoneIndex = null;
    private boolean mNeedAutoConnect = false;
    private boolean mIsRecoveryMode = false;
    private boolean mIsBundleKit = false;
    private boolean mIsNotFirstInBundleKit = false;

    public ConfigDefaultManual(Context context, JSONObject device, String typeName) throws JSONException {
        mDeviceName = device.getString("name");
        mDeviceDisplayName = device.getString("displayName");
        mDeviceDefaultSSID = device.optString("defaultSSID", null);
        mDeviceSmallIconId = ReflectionUtil.getDrawableResIdByName(device.getString("smallIcon"));
        mDeviceConnectToDeviceImageId = ReflectionUtil.getDrawableResIdByName(device.getString("connectToDeviceImage"));
        mIsZwave = device.optBoolean("zwave", false);
        mIsIpcam = typeName.equals(ConfigKey.DEVICE_TYPE_KEY_IPCAM);

        JSONArray flows = device.getJSONArray("flow");
        for (int i = 0; i < flows.length(); i++) {
            JSONObject flow = flows.getJSONObject(i);
            String type = flow.getString("type");
            if (type.equals(FLOW_DEVICE_NOT_FOUND)) {
                mDeviceNotFoundInfo = new DeviceNotFoundInfo(context, flow, mIsZwave);
                mTargetPageIndex = mDeviceNotFoundInfo.getTargetIndex();
            } else if (type.equals(FLOW_ETHERNET)) {
                mEthernetInfo = new EthernetInfo(context, flow);
            } else {
                String description = context.getString(ReflectionUtil.getStringResIdByName(flow.getString("description")));
                int iconId = ReflectionUtil.getDrawableResIdByName(flow.getString("manualIcon"));
                ArrayList<Integer> btnIds = new ArrayList<Integer>();
                JSONArray btnTitles = flow.optJSONArray("btnTitle");
                if (btnTitles != null) {
                    for (int j = 0; j < btnTitles.length(); j++) {
                        btnIds.add(ReflectionUtil.getStringResIdByName(btnTitles.getString(j)));
                    }
                }
                mPages.add(new SetupPageInfo(type, description, iconId, btnIds));
            }
        }
    }

    /**
     * Model name with hardware version, e.g. "DSP-W215B1"; Z-Wave models go by model name alone.
     */
    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceDisplayName() {
        return mDeviceDisplayName;
    }

    public int getDeviceSmallIconId() {
        return mDeviceSmallIconId;
    }

    public int getDeviceConnectToDeviceImageId() {
        return mDeviceConnectToDeviceImageId;
    }

    public boolean isZwave() {
        return mIsZwave;
    }

    public boolean isIpcamDevice() {
        return mIsIpcam;
    }

    public int getPageCount() {
        return mPages.size();
    }

    public SetupPageInfo getPageInfo(int index) {
        return mPages.get(index);
    }

    /**
     * Indexes are those of the page list before this call: (1, 2, 3) removes the second to fourth
     * page.
     */
    public void removeSomePageByIndex(int... indexes) {
        int[] sorted = indexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            mPages.remove(sorted[i]);
        }
    }

    public int getTargetPageIndex() {
        return mTargetPageIndex;
    }

    public void setTargetPageIndex(int index) {
        mTargetPageIndex = index;
    }

    public DeviceNotFoundInfo getDeviceNotFoundInfo() {
        return mDeviceNotFoundInfo;
    }

    public EthernetInfo getEthernetInfo() {
        return mEthernetInfo;
    }

    /**
     * The device's own Wi-Fi name pattern, e.g. "DSP-W215-XXXX", where XXXX stands for the last
     * four digits of the MAC address; null for Z-Wave models, which have no Wi-Fi.
     */
    public String getDeviceDefaultSSID() {
        return mDeviceDefaultSSID;
    }

    /**
     * The exact SSID of the device's own Wi-Fi, known only from a QR code; null otherwise.
     */
    public String getDeviceSSID() {
        return mDeviceSSID;
    }

    public void setDeviceSSID(String ssid) {
        mDeviceSSID = ssid;
    }

    public boolean needAutoConnect() {
        return mNeedAutoConnect;
    }

    public String getDeviceMac() {
        return mDeviceMac;
    }

    /**
     * needAutoConnect lets the connect screen join the device's Wi-Fi by itself.
     */
    public void setDeviceMac(String mac, boolean needAutoConnect) {
        mDeviceMac = mac;
        mNeedAutoConnect = needAutoConnect;
    }

    public String getDevicePinCode() {
        return mDevicePinCode;
    }

    public void setDevicePinCode(String pinCode) {
        mDevicePinCode = pinCode;
    }

    public boolean isRecoveryMode() {
        return mIsRecoveryMode;
    }

    public void setDeviceRecoveryMode(boolean isRecoveryMode) {
        mIsRecoveryMode = isRecoveryMode;
    }

    public boolean isBundleKit() {
        return mIsBundleKit;
    }

    public void setDeviceIsBundleKit(boolean isBundleKit) {
        mIsBundleKit = isBundleKit;
    }

    public boolean isNotFirstInBundleKit() {
        return mIsNotFirstInBundleKit;
    }

    public void setDeviceIsNotFirstBundleKit(boolean isNotFirst) {
        mIsNotFirstInBundleKit = isNotFirst;
    }

    public String getDeviceTimeZone() {
        return mDeviceTimeZone;
    }

    /**
     * The 1-based position in the time zone list, as a string; cameras are set by this number.
     */
    public String getDeviceTimeZoneIndex() {
        return mDeviceTimeZoneIndex;
    }

    public void setDeviceTimeZone(String timeZone, String timeZoneIndex) {
        mDeviceTimeZone = timeZone;
        mDeviceTimeZoneIndex = timeZoneIndex;
    }
}
