package com.belnelia.tvliveremote.pages.portal.model;

/**
 * What the portal screens show about this box: its name, the app version and the network.
 */
public class DeviceInfo {

    private final String deviceName;

    private final String appVersion;

    private final String ipAddr;

    private final String wifiName;

    public DeviceInfo(String deviceName, String appVersion, String ipAddr, String wifiName) {
        this.deviceName = deviceName;
        this.appVersion = appVersion;
        this.ipAddr = ipAddr;
        this.wifiName = wifiName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    /**
     * The Wi-Fi name, or a text for a cable, other or missing network.
     */
    public String getWifiName() {
        return wifiName;
    }
}
