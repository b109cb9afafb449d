package com.belnelia.tvliveremote.pages.portal.model;

/**
 * A phone bound to this TV through the link code.
 */
public class BindedDevcieInfo {

    private String deviceId;
    private String deviceName;
    private String bindTime;

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getBindTime() {
        return bindTime;
    }
}
