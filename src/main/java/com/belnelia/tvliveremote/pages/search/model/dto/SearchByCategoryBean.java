package com.belnelia.tvliveremote.pages.search.model.dto;

import com.belnelia.tvliveremote.pages.portal.model.AssetPosterInfo;

import java.util.List;

/**
 * One asset found by a search. Its poster address is the poster server followed by a poster's
 * local path.
 */
public class SearchByCategoryBean {

    private String resourceCode;
    private String assetName;
    private String year;
    private String assetTag;
    private String director;
    private String leadingActor;
    private String posterServer;
    private List<AssetPosterInfo> posterList;

    /**
     * The asset id its detail screen is opened with.
     */
    public String getResourceCode() {
        return resourceCode;
    }

    public String getAssetName() {
        return assetName;
    }

    public String getYear() {
        return year;
    }

    public String getAssetTag() {
        return assetTag;
    }

    public String getDirector() {
        return director;
    }

    public String getLeadingActor() {
        return leadingActor;
    }

    public String getPosterServer() {
        return posterServer;
    }

    public List<AssetPosterInfo> getPosterList() {
        return posterList;
    }
}
