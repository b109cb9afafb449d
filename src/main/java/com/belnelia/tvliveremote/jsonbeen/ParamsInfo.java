/*
 * Carries box, TV and app details as strings set one at a time; only setters are declared, and
 * each stores its argument as given with no check.
 */
package com.belnelia.tvliveremote.jsonbeen;

public class ParamsInfo  {

    private String boxMac;
    private String boxAppVersion;
    /**
     * Held as a String, so a caller with a numeric port converts it before setDlnaPort.
     */
    private String dlnaPort ;
    private String boxModel ;
    private String tvModel ;
    private String boxRomVersion ;
    private String boxBrand ;
    private String boxIp ;
    private String boxSerialNumber ;
    private String channel ;
    /**
     * deviceId stays null until its setter runs, like every field here.
     */
    private String deviceId ;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Writes boxAccess, which is declared further down; a Java field is visible to every method of
     * its class whatever their order.
     */
    public void setBoxAccess(String boxAccess) {
        this.boxAccess = boxAccess;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setBoxAppVersion(String boxAppVersion) {
        this.boxAppVersion = boxAppVersion;
    }

    public void setBoxBrand(String boxBrand) {
        this.boxBrand = boxBrand;
    }

    public void setBoxIp(String boxIp) {
        this.boxIp = boxIp;
    }

    public void setBoxMac(String boxMac) {
        this.boxMac = boxMac;
    }

    public void setBoxRomVersion(String boxRomVersion) {
        this.boxRomVersion = boxRomVersion;
    }

    public void setBoxSerialNumber(String boxSerialNumber) {
        this.boxSerialNumber = boxSerialNumber;
    }

    public void setBoxModel(String boxModel) {
        this.boxModel = boxModel;
    }


    public void setDlnaPort(String dlnaPort) {
        this.dlnaPort = dlnaPort;
    }


    private String boxAccess;

    public void setTvModel(String tvModel) {
        this.tvModel = tvModel;
    }
}
