/*
 * Plain holder for an app's label, icon, package, file path, version name and version number; each
 * setter stores its argument as is and no field is checked.
 */
package com.belnelia.tvliveremote.jsonbeen;

/**
 * 应用APP信息类
 */
public class APPInfo {
    // 应用名
    private String label;
    // 应用icon
    private String iconUrl;
    // 应用包名
    private String appFilePackage;
    // 应用路径
    private String apkFileDir;
    // 应用版本名
    private String version;
    // 应用版本号
    private int versionCode;

    public String getApkFileDir() {
        return apkFileDir;
    }

    public void setApkFileDir(String apkFileDir) {
        this.apkFileDir = apkFileDir;
    }

    public String getAppFilePackage() {
        return appFilePackage;
    }

    public void setAppFilePackage(String appFilePackage) {
        this.appFilePackage = appFilePackage;
    }

    /**
     * The icon accessors read and write iconUrl; there is no getIconUrl or setIconUrl.
     */
    public String getIcon() {
        return iconUrl;
    }

    public void setIcon(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * versionCode is an int and reads 0 until it is set.
     */
    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
}
