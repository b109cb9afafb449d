package com.belnelia.tvliveremote.pages.portal.model;

import java.io.Serializable;

/**
 * One app that can play an asset: its name, package, logo, play command and where to get its
 * APK.
 */
public class AssetSrcInfo implements Serializable {

    private String name;
    private String pkgName;
    private String logo;
    private String apkUrl;
    private SrcData data;

    public String getName() {
        return name;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getLogo() {
        return logo;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public SrcData getData() {
        return data;
    }
}
