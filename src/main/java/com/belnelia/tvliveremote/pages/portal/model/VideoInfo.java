package com.belnelia.tvliveremote.pages.portal.model;

/**
 * One video of the EPG's recommended video list.
 */
public class VideoInfo {

    private String assetId;
    private String assetName;
    private String posterUrl;

    public String getAssetId() {
        return assetId;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getPosterUrl() {
        return posterUrl;
    }
}
