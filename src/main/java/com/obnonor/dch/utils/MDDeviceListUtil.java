/*
 * Flattens the manager's device list for selection: a gateway is replaced by its virtual devices
 * and is not itself listed, while any other device is added as is. For example, a gateway with two
 * virtual devices plus one camera gives three entries.
 */
package com.obnonor.dch.utils;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDVirtualDevice;

import java.util.ArrayList;

public class MDDeviceListUtil {
    public final static ArrayList<MDBaseDevice> getSelectableDevices() {
        ArrayList<MDBaseDevice> selectableDevices = new ArrayList<MDBaseDevice>();
        for (MDDevice device : MDManager.getInstance().getDeviceListCopy()) {
            if (device.getType() == MDBaseDevice.Type.Gateway) {
                for (MDVirtualDevice virtualDevice : device
                        .getDevices()) {
                    selectableDevices.add(virtualDevice);
                }
            } else {
                selectableDevices.add(device);
            }
        }

        return selectableDevices;
    }
}
