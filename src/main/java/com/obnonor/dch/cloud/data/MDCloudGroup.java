package com.obnonor.dch.cloud.data;

/**
 * One group of the account as the cloud lists it (the "groups" array).
 */
public class MDCloudGroup {
    public int group_id;
    public String nickname;
    /**
     * The group's master switch state.
     */
    public boolean group_master;
    public String color;
    public MDCloudDevice.MDCloudDeviceImage image;
    /**
     * The members as a JSON array string of objects with "did" and an optional "vm_mg_id".
     */
    public String devices;
}
