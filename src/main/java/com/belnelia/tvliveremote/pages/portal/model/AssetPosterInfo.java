package com.belnelia.tvliveremote.pages.portal.model;

import java.io.Serializable;

/**
 * One poster image of an asset.
 */
public class AssetPosterInfo implements Serializable {

    private String localPath;

    public String getLocalPath() {
        return localPath;
    }
}
