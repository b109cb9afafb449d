/*
 * Gives older callers the box's identity, network, time and load under their accustomed names;
 * each method only forwards to its DeviceUtil counterpart, so the results and fallbacks are
 * DeviceUtil's.
 */
package com.belnelia.nmagent.util;

import android.content.Context;

/**
 * The device facts under the names the older code uses; DeviceUtil does the work.
 */
public class DeviceInfo {

    public static String getSerialNumber() {
        return DeviceUtil.getSerialNumber();
    }

    public static String getMac() {
        return DeviceUtil.getMac();
    }

    public static String getLocalIp() {
        return DeviceUtil.getIp();
    }

    public static String getSsid() {
        return DeviceUtil.getSSID();
    }

    public static String getCurrentTime() {
        return DeviceUtil.getTime();
    }

    public static String getModuleId() {
        return DeviceUtil.getModuleId();
    }

    public static String getAppVersion(Context context, String packageName) {
        return DeviceUtil.getAppVersion(context, packageName);
    }

    /**
     * Shares DeviceUtil's stored previous reading, so calls made here and direct DeviceUtil calls
     * each shorten the other's measuring span; the same holds for getNetUsed.
     */
    public static float getCpuUsed() {
        return DeviceUtil.getCpuUsed();
    }

    public static float getMemUsed() {
        return DeviceUtil.getMemUsed();
    }

    public static float getNetUsed() {
        return DeviceUtil.getNetUsed();
    }
}
