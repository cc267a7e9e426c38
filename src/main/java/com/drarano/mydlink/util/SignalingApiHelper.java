package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.FailConnectRelayServerException;

/**
 * Requests to a device's signalling server (Device.getSite()): the device information, the relay
 * parameters and encrypted request messages. The signalling requests and their cipher are not
 * written yet, so these fail: the device keeps the information it has and no relay parameters
 * are given.
 */
public class SignalingApiHelper {

    private static final String TAG = "SignalingApiHelper";

    /** Fills in the device's capabilities and ports from the signalling server. */
    public static void queryDeviceInfo(Device device) {
        LogUtil.d(TAG, "device information request not available; keeping the device's own ports for "
                + device.getMydlinkno());
    }

    /**
     * {XStunt server 1, XStunt server 2, relay server, peer id (did), own id (bid)
     * [, login port, sync port [, access certificate]]}.
     */
    public static String[] getRelayParams(Device device) throws FailConnectRelayServerException {
        throw new FailConnectRelayServerException("relay parameter request to " + device.getSite()
                + " not available");
    }

    /** The request req encrypted for the device's signalling server, as a URL query. */
    public static String get_encrypt_url_msg(Device device, String req) {
        throw new UnsupportedOperationException("signalling message encryption not available");
    }
}
