package com.obnonor.dch.cloud.data;

/**
 * A failed device setup, reported to the error-report server as a JSON body.
 */
public class MDCloudErrorMsg {
    public String email;
    public String model;
    public String mac;
    public String hardware_version;
    public String error_code;
    public String retry;

    public MDCloudErrorMsg(String email, String model, String mac, String hardwareVersion, String errorCode, String retry) {
        this.email = email;
        this.model = model;
        this.mac = mac;
        this.hardware_version = hardwareVersion;
        this.error_code = errorCode;
        this.retry = retry;
    }
}
