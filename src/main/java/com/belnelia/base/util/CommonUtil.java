package com.belnelia.base.util;

import android.net.TrafficStats;
import android.util.Base64;

import java.lang.reflect.Method;
import java.nio.charset.Charset;

/**
 * Small device and text helpers.
 */
public class CommonUtil {

    private static final String TAG = "CommonUtil";

    /**
     * Bytes the device has received over all interfaces since boot.
     */
    public static long getNetDataFromDev() {
        return TrafficStats.getTotalRxBytes();
    }

    /**
     * Decodes Base64 text into a UTF-8 string; null when it is not Base64.
     */
    public static String getFromBase64(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new String(Base64.decode(text, Base64.DEFAULT), Charset.forName("UTF-8"));
        } catch (IllegalArgumentException e) {
            LogUtil.e(TAG, "not Base64: " + e.getMessage());
            return null;
        }
    }

    public static boolean isYahaChannel() {
        return "yaha".equals(PackageUtil.getAppMetaData("UMENG_CHANNEL"));
    }

    public static boolean isLemeChannel() {
        return "leme".equals(PackageUtil.getAppMetaData("UMENG_CHANNEL"));
    }

    /**
     * A system property (android.os.SystemProperties), or the default when it is unset or cannot
     * be read.
     */
    public static String getProperties(String key, String defValue) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "property " + key + " not read: " + e);
            return defValue;
        }
    }
}
