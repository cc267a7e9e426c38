package com.drarano.mydlink.entity;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.util.SystemConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera as the tunnel worker sees it: identity and addresses, capability bits, the service
 * types to open, its ports and the settings of its relay tunnels (index 0, and 1 with
 * multi-tunnel).
 * Ports start at the device defaults until the device information says otherwise:
 * deviceInfo = {local http, local https, remote http, remote https} (as text),
 * sharePort and liveView = {local http, local https, remote http, remote https},
 * spc = {local, remote}.
 */
public class Device {

    private int mydlinkno;
    private String mac;
    private String deviceName;
    private String deviceModel;
    private String localIP;
    private String upnpIP;
    private int localPort;
    private int upnpPort;
    private String site;
    private String mInterface;
    private int cap;
    private int servcType;
    private String[] deviceInfo = {
            String.valueOf(TunnelWorker.DEFAULT_DEVICE_LOCAL_HTTP_PORT),
            String.valueOf(TunnelWorker.DEFAULT_DEVICE_LOCAL_HTTPS_PORT),
            String.valueOf(TunnelWorker.DEFAULT_DEVICE_LOCAL_HTTP_PORT),
            String.valueOf(TunnelWorker.DEFAULT_DEVICE_LOCAL_HTTPS_PORT)};
    private int[] sharePort = {
            TunnelWorker.DEFAULT_SHAREPORT_HTTP_PORT, TunnelWorker.DEFAULT_SHAREPORT_HTTPS_PORT,
            TunnelWorker.DEFAULT_SHAREPORT_HTTP_PORT, TunnelWorker.DEFAULT_SHAREPORT_HTTPS_PORT};
    private int[] liveView = {
            TunnelWorker.DEFAULT_LIVEVIEW_HTTP_PORT, TunnelWorker.DEFAULT_LIVEVIEW_HTTPS_PORT,
            TunnelWorker.DEFAULT_LIVEVIEW_HTTP_PORT, TunnelWorker.DEFAULT_LIVEVIEW_HTTPS_PORT};
    private int[] spc = {
            TunnelWorker.DEFAULT_SHAREPORT_CHECK_HTTP_PORT, TunnelWorker.DEFAULT_SHAREPORT_CHECK_HTTP_PORT};
    private int upview = TunnelWorker.DEFAULT_NVR_LOCAL_LIVEVIEW_HTTP_PORT;
    private int upplay = TunnelWorker.DEFAULT_NVR_LOCAL_PLAYBACK_HTTP_PORT;
    private final List<SystemConfig> systemConfigs = new ArrayList<SystemConfig>();

    public int getMydlinkno() {
        return mydlinkno;
    }

    public void setMydlinkno(int mydlinkno) {
        this.mydlinkno = mydlinkno;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getLocalIP() {
        return localIP;
    }

    public void setLocalIP(String localIP) {
        this.localIP = localIP;
    }

    public String getUpnpIP() {
        return upnpIP;
    }

    public void setUpnpIP(String upnpIP) {
        this.upnpIP = upnpIP;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setUpnpPort(int upnpPort) {
        this.upnpPort = upnpPort;
    }

    /** Address of the signalling server that knows this device. */
    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /** The device's access (auth) key. */
    public String getInterface() {
        return mInterface;
    }

    public void setInterface(String key) {
        mInterface = key;
    }

    /** TunnelWorker.CAP_* bits. */
    public int getCap() {
        return cap;
    }

    public void setCap(int cap) {
        this.cap = cap;
    }

    /** TunnelWorker.TunnelServcType bits. */
    public int getServcType() {
        return servcType;
    }

    public void setServcType(int servcType) {
        this.servcType = servcType;
    }

    public String[] getDeviceInfo() {
        return deviceInfo;
    }

    public int[] getSharePort() {
        return sharePort;
    }

    public int[] getLiveView() {
        return liveView;
    }

    public int[] getSpc() {
        return spc;
    }

    public int getUpview() {
        return upview;
    }

    public int getUpplay() {
        return upplay;
    }

    public synchronized int getSystemConfigSize() {
        return systemConfigs.size();
    }

    /** null when no tunnel settings are kept at that index. */
    public synchronized SystemConfig getSystemConfig(int index) {
        return index < systemConfigs.size() ? systemConfigs.get(index) : null;
    }

    public synchronized void setSystemConfig(SystemConfig systemConfig, int index) {
        while (systemConfigs.size() <= index) {
            systemConfigs.add(null);
        }
        systemConfigs.set(index, systemConfig);
    }
}
