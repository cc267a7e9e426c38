package com.obnonor.dch.cloud.data;

import java.util.List;

/**
 * One device of the account as the cloud lists it (the "devices" array). Field names are the
 * JSON keys.
 */
public class MDCloudDevice {
    private static final String MODEL_W215 = "DSP-W215";
    private static final String HARDWARE_VERSION_A1 = "A1";

    public String did;
    public String mac;
    public String model;
    public String nickname;
    public String hardware_version;
    public String timezone;
    /**
     * 1 when the device is connected to the cloud.
     */
    public int online;
    public String color;
    public MDCloudDeviceImage image;
    public MDCloudDeviceFirmware firmware;
    public MDCloudDeviceRelay relay;
    public List<MDCloudDeviceModule> module_info;
    public List<MDCloudDeviceVirtualModule> virtual_module;
    /**
     * Present only for devices registered through mydlink (cameras and legacy plugs).
     */
    public MDCloudDeviceMydlink mydlink;

    public boolean isMydlink() {
        return mydlink != null;
    }

    /**
     * Cameras are the "DCS-" models.
     */
    public boolean isIpcam() {
        return model != null && model.startsWith("DCS-");
    }

    /**
     * The legacy smart plug DSP-W215 in hardware version A1.
     */
    public boolean isW215a1() {
        return MODEL_W215.equals(model) && HARDWARE_VERSION_A1.equalsIgnoreCase(hardware_version);
    }

    /**
     * The icon: type is the ordinal of the decor's image source, value a URL or an icon id.
     */
    public static class MDCloudDeviceImage {
        public int type;
        public String value;
    }

    public static class MDCloudDeviceFirmware {
        public String version;
        public int uptodate;
        public int upgrade_status;
    }

    /**
     * The relay server that reaches the device, and its relay token p.
     */
    public static class MDCloudDeviceRelay {
        public String server;
        public String p;
    }

    public static class MDCloudDeviceModule {
        public int module_id;
        public String nickname;
        public String cat;
        public String type;
        public String subtype;
        /**
         * 1 for a module built into the device.
         */
        public int isbuiltin;
    }

    /**
     * A virtual device made of some of the parent's modules.
     */
    public static class MDCloudDeviceVirtualModule {
        public int vm_id;
        public String vm_nickname;
        public String model;
        public String hardware_version;
        public int online;
        public String color;
        public MDCloudDeviceImage image;
        public MDCloudDeviceFirmware firmware;
        public int[] module_id;
    }

    /**
     * How to reach a mydlink device: its addresses and ports, the signalling site, and the keys
     * for the relay tunnel.
     */
    public static class MDCloudDeviceMydlink {
        public String mydlink_id;
        public String password;
        public String public_ip;
        public String public_port;
        public String private_ip;
        public String private_port;
        public String signal_addr;
        public String auth_key;
        public String access_token;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (!(o instanceof MDCloudDeviceMydlink))
                return false;
            MDCloudDeviceMydlink other = (MDCloudDeviceMydlink) o;
            return same(mydlink_id, other.mydlink_id) && same(password, other.password)
                    && same(public_ip, other.public_ip) && same(public_port, other.public_port)
                    && same(private_ip, other.private_ip) && same(private_port, other.private_port)
                    && same(signal_addr, other.signal_addr) && same(auth_key, other.auth_key)
                    && same(access_token, other.access_token);
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return "mydlink_id=" + mydlink_id + ", public=" + public_ip + ":" + public_port
                    + ", private=" + private_ip + ":" + private_port + ", signal_addr=" + signal_addr;
        }

        private static boolean same(String a, String b) {
            return a == null ? b == null : a.equals(b);
        }
    }
}
