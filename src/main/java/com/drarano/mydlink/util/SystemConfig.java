/*
 * Plain holder for the tunnel settings: the setters store values as given, with no checks. Only
 * the failed keep-alive counter is synchronized, so threads can count, read and reset it together.
 * The other fields have no locking.
 */
package com.drarano.mydlink.util;

import com.drarano.mydlink.entity.Device;

/**
 * Settings of one relay tunnel: the XStunt and relay servers, the relay ports, this client's id
 * (bid), the device's peer id, the optional access key and token, and the count of failed
 * keep-alives.
 */
public class SystemConfig {

    private String xStuntServerIp1;
    private String xStuntServerIp2;
    private String relayServerIp;
    /**
     * This stays null until setRelayPort is called.
     */
    private RelayPort relayPort;
    private String myBid;
    private String peerId;
    private Device device;
    private String accessKey;
    private String authToken;
    /**
     * This defaults to false until it is set.
     */
    private boolean useHttpTunnel;
    private int failedCount;

    public void setXStuntServerIp1(String ip) {
        xStuntServerIp1 = ip;
    }

    public void setXStuntServerIp2(String ip) {
        xStuntServerIp2 = ip;
    }

    public String getRelayServerIp() {
        return relayServerIp;
    }

    public void setRelayServerIp(String ip) {
        relayServerIp = ip;
    }

    public RelayPort getRelayPort() {
        return relayPort;
    }

    public void setRelayPort(RelayPort relayPort) {
        this.relayPort = relayPort;
    }

    public String getMyBid() {
        return myBid;
    }

    public void setMyBid(String myBid) {
        this.myBid = myBid;
    }

    public String getPeerId() {
        return peerId;
    }

    public void setPeerId(String peerId) {
        this.peerId = peerId;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public boolean isUseHttpTunnel() {
        return useHttpTunnel;
    }

    public void setUseHttpTunnel(boolean useHttpTunnel) {
        this.useHttpTunnel = useHttpTunnel;
    }

    /**
     * This is synchronized so the read sees the latest value written by countFailedCount or
     * resetFailedCount on another thread.
     */
    public synchronized int getFailedCount() {
        return failedCount;
    }

    /**
     * failedCount++ is a read-modify-write. The lock keeps two concurrent calls from losing an
     * increment.
     */
    public synchronized void countFailedCount() {
        failedCount++;
    }

    public synchronized void resetFailedCount() {
        failedCount = 0;
    }
}
