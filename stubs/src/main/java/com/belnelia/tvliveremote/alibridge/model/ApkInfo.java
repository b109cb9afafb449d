package com.belnelia.tvliveremote.alibridge.model;

/**
 * Stand-in for the Ali (YunOS) app-store install bridge's APK description: the package to install,
 * its name, where to fetch the APK and its icon.
 */
public class ApkInfo {
    public String packageName;
    public String appName;
    public String apkUrl;
    public String iconUrl;
}
