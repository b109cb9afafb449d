package com.belnelia.tvliveremote.pages.portal.model;

import java.util.List;

/**
 * Details of one video asset (film, series ...) from the EPG.
 */
public class AssetInfo {

    private String resourceCode;
    private String assetName;
    private List<AssetPosterInfo> posterInfo;
    private String qrcodeImg;
    private String dbScore;
    private String publishDate;
    private String assetTypes;
    private String director;
    private String leadingActor;
    private String summaryLong;

    /**
     * The code the asset's sources are asked for by.
     */
    public String getResourceCode() {
        return resourceCode;
    }

    public String getAssetName() {
        return assetName;
    }

    public List<AssetPosterInfo> getPosterInfo() {
        return posterInfo;
    }

    /**
     * Address of a QR code image for the asset.
     */
    public String getQrcodeImg() {
        return qrcodeImg;
    }

    /**
     * Score such as "8.5"; null when the asset has none.
     */
    public String getDbScore() {
        return dbScore;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getAssetTypes() {
        return assetTypes;
    }

    public String getDirector() {
        return director;
    }

    public String getLeadingActor() {
        return leadingActor;
    }

    public String getSummaryLong() {
        return summaryLong;
    }
}
