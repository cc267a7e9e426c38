/*
 * Holds a discovered device's connection data as a JSON object. The JmDNS constructor copies the
 * host address, the port and every TXT property into keys, and the other constructors parse
 * existing JSON. Accessors read those keys back; on a JSON error they print the stack trace and
 * return null, 0 or -1. setAuth adds the HNAP credentials, which getHnapUrl later joins with the
 * host and port. The version and hardware-version keys drive the legacy checks, and the model
 * number drives the camera checks.
 */
package com.obnonor.dch.device;

import com.obnonor.dch.cloud.data.MDCloudDevice;
import com.obnonor.dch.device.ipcam.MDHNipcaAuthCamera;

import java.util.Enumeration;

import javax.jmdns.ServiceInfo;

import org.json.JSONException;
import org.json.JSONObject;

// The MDNode class stores data parsed from a discovered service entry
// and the username and password used for HNAP login.
public class MDNode extends JSONObject {

    private static final String KEY_ADDRESS = "address";
    private static final String KEY_MAC = "mac";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_MODEL_NUMBER = "model_number";
    private static final String KEY_HARDWARE_VERSION = "hardware_ver";
    private static final String KEY_VERSION = "version";
    private static final String KEY_DCS = "dcs";
    private static final String KEY_WEAVER = "weaver";
    private static final String KEY_PORT = "port";
    private static final String WEAVER_FALSE = "false";

    private static final int LEGACY_FIRMWARE_DEVICE = 121;
    private static final int LEGACY_FIRMWARE_W215 = 200;

    // create a MDNode from a JmDNS service entry.
    public MDNode (ServiceInfo smd) throws JSONException {
        //insert address and port of the service
        put(KEY_ADDRESS, smd.getHostAddress());
        // The port is stored as an int, so getPort's getInt reads it back directly.
        put(KEY_PORT, smd.getPort());

        //insert properties (from JmDNS TXT fields)
        for (Enumeration<String> names = smd.getPropertyNames();
        names.hasMoreElements(); ) {
            String name = names.nextElement();
            String val = smd.getPropertyString(name);
            // Each TXT name becomes a top-level key as it stands, and put replaces existing keys.
            // A TXT entry named "version" or "mac" is therefore what getVersion or getMACAddress
            // later read, and an entry named "address" or "port" would replace the values stored
            // above.
            put(name, val);
        }
    }

    // create a MDNode from a JSON string.
    public MDNode (String message) throws JSONException {
        super(message);
    }

    public MDNode (JSONObject obj) throws JSONException{
        // Goes through the string form, so this node parses its own object from the text and does
        // not share the instance passed in.
        super(obj.toString());
    }

    private MDNode() {
    }

    public static MDNode fromCloud(MDCloudDevice device) {
        return new MDNode();
    }

    private String getValue(String key) {
        String val = null;
        try {
          // When the key is missing, getString throws; the error is printed and null is returned,
          // so every getValue-based accessor gives null for an absent key.
          val = getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    private int getIntValue(String key) {
        int val = 0;
        try {
          // A missing version yields 0, which isLegacy counts as legacy because 0 is below the
          // threshold.
          val = getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return val;
    }

    public String getIPAddress() { return getValue(KEY_ADDRESS); }
    public String getModelNumber() { return getValue(KEY_MODEL_NUMBER); }
    public String getMACAddress() {return getValue(KEY_MAC); }
    public String getUsername() { return getValue(KEY_USERNAME); }
    public String getPassword() { return getValue(KEY_PASSWORD); }
    private String getHost() { return getValue(KEY_ADDRESS); }
    public String getDcs() { return getValue(KEY_DCS); }
    public int getVersion() { return getIntValue(KEY_VERSION); }
    /**
     * Wraps this node in a new MDDevice on every call and asks it.
     */
    public boolean isDch() { return new MDDevice(this).isDch(); }
    public String getHardwareVersion() { return getValue(KEY_HARDWARE_VERSION); }
    /**
     * optString gives an empty string for a missing key, so canConnectWeaver never sees null and
     * returns false when the key is absent.
     */
    public String getWeaver() {return optString(KEY_WEAVER); }
    public boolean canConnectWeaver() { return getWeaver().equals(WEAVER_FALSE); }
    public int getPort () {
        // -1 stays as the result when the port key is missing or not an int.
        int port = -1;
        try {
            port = getInt(KEY_PORT);
        } catch (JSONException e) {

            e.printStackTrace();
        }
        return port;
    }

    public void setAuth(String username, String password) {
        try {
            put(KEY_USERNAME, username);
            put(KEY_PASSWORD, password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public MDDevice toDevice() {
        return new MDDevice(this);
    }

    public String getHnapUrl() {
        return "http://" + getUsername() + ":" + getPassword() + "@" + getHost() + ":" + getPort() + "/HNAP1/";
    }

    public boolean canBind() {
        // Binding is allowed unless the flag key holds exactly "true"; a missing key lands in the
        // empty catch and keeps true.
        boolean bind = true;
        try {
            String s = getString("mydlinkr");
            if (s.equals("true")) {
                bind = false;
            }
        } catch (JSONException e) {
        }
        return bind;
    }

    // Returns true if this node is a Legacy device
    public boolean isLegacy() {
        // Starts as legacy and clears only when both checks pass. Version 130 with a hardware
        // version gives false; version 200, version 100, or any version without a hardware version
        // gives true.
        boolean isLegacy = true;

        int version = getVersion();
        String hardwareVersion;

        // check if the version is not in the legacy devices list.
        if (version >= LEGACY_FIRMWARE_DEVICE &&
                version != LEGACY_FIRMWARE_W215) {
            // devices without a hardware version are treated as legacy
            hardwareVersion = getHardwareVersion();
            if (hardwareVersion != null) {
                isLegacy = false;
            }
        }

        return isLegacy;
    }

    public boolean isLegacyW215a1() {
        return getVersion() == LEGACY_FIRMWARE_W215;
    }

    public boolean isIpcam() {
        String model = getModelNumber();
        // Needs the model number key: getValue returns null when it is absent, and startsWith on
        // null throws NullPointerException.
        return model.startsWith("DCS-");
    }

    public boolean isLHIpcam() {
        String model = getModelNumber();
        // The model test itself is left to the camera class.
        return MDHNipcaAuthCamera.supportsModel(model);
    }
}
