/*
 * Builds one setup configuration per scanned QR string, in the same order, for the devices of a
 * bundle kit. The list's length picks the kit kind: three strings make a normal kit, four or seven
 * make a gateway kit, and any other length leaves the list empty with both flags false. Some
 * entries after the first have pages removed so those devices run a shorter flow.
 */
package com.obnonor.dch.ui.config.bundlekit;

import android.content.Context;

import com.obnonor.dch.device.config.ConfigAllTypeList;
import com.obnonor.dch.device.config.ConfigDefaultManual;
import com.obnonor.dch.device.config.ConfigQrInfo;

import java.io.Serializable;
import java.util.ArrayList;

public class BundleKitInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Matches the QR list by index. An entry is null when its QR string matched no known device,
     * because nulls are still added.
     */
    private ArrayList<ConfigDefaultManual> mConfigurations;
    private boolean mIsNormalBK, mIsGatwayBK;

    public BundleKitInfo(Context ctx, ArrayList<String> deviceQrList) {
    	mConfigurations = new ArrayList<ConfigDefaultManual>();
    	mIsNormalBK = false;
    	mIsGatwayBK = false;
    	
        switch (deviceQrList.size()) {
            case 3:
                mIsNormalBK = true;
                for (int i = 0; i < deviceQrList.size(); i++) {
                    ConfigDefaultManual deviceConfig = new ConfigAllTypeList(ctx).getDeviceByQrInfo(new ConfigQrInfo(deviceQrList.get(i)));
                    // The device name is the text before the first comma of the QR string; a
                    // string with no comma gives the whole string.
                    String[] items = deviceQrList.get(i).split(",");
                    String deviceName = items[0];

                    if (deviceConfig != null) switch (i) {
                        case 1:
                        case 2:
                            // Only the second and third devices are trimmed: page index 3 is
                            // removed for this model and page index 2 for any other. The first
                            // device keeps its full flow.
                            if (deviceName.equals("DCS-8200LH")) {
                                deviceConfig.removeSomePageByIndex(3);
                            } else {
                            	deviceConfig.removeSomePageByIndex(2);
                            }
                            break;
                    }
                    mConfigurations.add(deviceConfig);
                }
                break;
            case 4:
            	mIsGatwayBK = true;
            	for (int i = 0; i < deviceQrList.size(); i++) {
                	ConfigDefaultManual deviceConfig = new ConfigAllTypeList(ctx).getDeviceByQrInfo(new ConfigQrInfo(deviceQrList.get(i)));
                    if (deviceConfig != null) switch (i) {
                    case 1:
                    	// The type is changed before the removal, so index 4 refers to the page
                    	// numbering before pages 1 to 3 are taken out.
                    	deviceConfig.getPageInfo(4).setType("info");
                    	deviceConfig.removeSomePageByIndex(1, 2, 3);
                    	deviceConfig.setTargetPageIndex(0);
                    	break;
                    }
                    mConfigurations.add(deviceConfig);
                }
            	break;
            case 7:
                mIsGatwayBK = true;
                for (int i = 0; i < deviceQrList.size(); i++) {
                	ConfigDefaultManual deviceConfig = new ConfigAllTypeList(ctx).getDeviceByQrInfo(new ConfigQrInfo(deviceQrList.get(i)));
                    // In a seven-device kit, both the second and the third device get this
                    // shortened flow.
                    if (deviceConfig != null) switch (i) {
                    case 1:
                    case 2:
                    	deviceConfig.getPageInfo(4).setType("info");
                    	deviceConfig.removeSomePageByIndex(1, 2, 3);
                    	deviceConfig.setTargetPageIndex(0);
                    	break;
                    }
                    mConfigurations.add(deviceConfig);
                }
                break;
        }
    }

    public ArrayList<ConfigDefaultManual> getDevices() {
        return mConfigurations;
    }

    public int getDevicesSize() {
        return mConfigurations.size();
    }

    public ConfigDefaultManual getDevice(int index) {
        return mConfigurations.get(index);
    }
    
    /**
     * Requires a non-empty list whose first entry is non-null; on an empty list ArrayList.get
     * throws IndexOutOfBoundsException.
     */
    public String getFirstDeviceMac() {
    	return mConfigurations.get(0).getDeviceMac();
    }

    /**
     * Returns true for an empty list, so a QR list of unsupported length passes this check with no
     * devices.
     */
    public boolean isBundleKitDevicesValid() {
        for (ConfigDefaultManual deviceConfig : mConfigurations) {
            if (deviceConfig == null) {
                return false;
            }
        }
        return true;
    }
    
    public boolean isNormalBK() {
    	return mIsNormalBK;
    }
    
    public boolean isGatwayBK() {
    	return mIsGatwayBK;
    }    
    
}
