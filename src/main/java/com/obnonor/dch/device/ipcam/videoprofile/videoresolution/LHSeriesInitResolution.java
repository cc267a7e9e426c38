/*
 * Sets fixed video resolutions on the video profiles of three camera models, on a background
 * service thread. run() turns a device into its position in the manager's device list plus a
 * virtual-device id, and starts the service with both as intent extras. onHandleIntent turns the
 * position back into a device through getDeviceFromIntent and applies a per-model table of profile
 * resolutions. The index only identifies the right device while the manager's list keeps the same
 * order between run() and handling.
 */
package com.obnonor.dch.device.ipcam.videoprofile.videoresolution;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.obnonor.dch.MDManager;
import com.obnonor.dch.device.MDBaseDevice;
import com.obnonor.dch.device.MDDevice;
import com.obnonor.dch.device.MDVirtualDevice;
import com.obnonor.dch.device.ipcam.MDBaseIpcam;
import com.obnonor.dch.device.ipcam.MDBaseIpcam.MDVideoResolution;

import java.util.List;

public class LHSeriesInitResolution extends IntentService {
    /**
     * Both extras use -1 to mean "not set", which is also their default when read back.
     */
    private static final String EXTRA_DEVICE_INDEX = "ExtraDeviceIndex";
    private static final String EXTRA_VIRTUAL_DEVICE_ID = "ExtraVirtualDeviceId";

    public static void run(Context context, MDBaseDevice device) {
        List<MDDevice> deviceList = MDManager.getInstance().getDeviceListCopy();
        // Both stay -1 when the device is neither kind, and indexOf also gives -1 when no match is
        // found; handling then finds no camera and changes nothing.
        int deviceIndex = -1;
        int virtualDeviceId = -1;
        if (device instanceof MDDevice) {
            deviceIndex = deviceList.indexOf(device);
        } else if (device instanceof MDVirtualDevice) {
            MDVirtualDevice virtualDevice = (MDVirtualDevice)device;
            MDDevice rootDevice = virtualDevice.getDevice();
            deviceIndex = deviceList.indexOf(rootDevice);
            // A virtual device sends its root's index together with its own id; because the id is
            // not -1, getDeviceFromIntent returns null for it.
            virtualDeviceId = virtualDevice.getId();
        }

        Intent intent = new Intent(context, LHSeriesInitResolution.class);
        intent.putExtra(EXTRA_DEVICE_INDEX, deviceIndex);
        intent.putExtra(EXTRA_VIRTUAL_DEVICE_ID, virtualDeviceId);
        context.startService(intent);
    }

    public LHSeriesInitResolution() {
        // The name is given to the worker thread that IntentService uses to handle intents one at
        // a time.
        super("LHSeriesInitResolution");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MDBaseIpcam ipcam = getDeviceFromIntent(intent);
        if (ipcam != null) {
            // Models not matched here are left untouched; profile 3 is set only for the first two
            // models, to 360p.
            if (ipcam.getModel().equals("DCS-8200LH")) {
                ipcam.setVideoResolutionToProfileId(1, MDVideoResolution._720p);
                ipcam.setVideoResolutionToProfileId(2, MDVideoResolution._720p);
                ipcam.setVideoResolutionToProfileId(3, MDVideoResolution._360p);
            } else if (ipcam.getModel().equals("DCS-8330LH")) {
                ipcam.setVideoResolutionToProfileId(1, MDVideoResolution._1080p);
                ipcam.setVideoResolutionToProfileId(2, MDVideoResolution._1080p);
                ipcam.setVideoResolutionToProfileId(3, MDVideoResolution._360p);
            } else if (ipcam.getModel().equals("DCS-935LH")) {
                ipcam.setVideoResolutionToProfileId(1, MDVideoResolution._720p);
                ipcam.setVideoResolutionToProfileId(2, MDVideoResolution._720p);
            }
        }
    }

    private MDBaseIpcam getDeviceFromIntent(Intent intent) {
        int deviceIndex = intent.getIntExtra(EXTRA_DEVICE_INDEX, -1);
        // A virtual device is no camera, whatever its root device is.
        if (deviceIndex != -1 && intent.getIntExtra(EXTRA_VIRTUAL_DEVICE_ID, -1) == -1) {
            // The cast requires the device at that position to be a camera, or a
            // ClassCastException is thrown; an index outside the live list throws from get().
            return (MDBaseIpcam)MDManager.getInstance().getDeviceList().get(deviceIndex);
        }
        return null;
    }
}
