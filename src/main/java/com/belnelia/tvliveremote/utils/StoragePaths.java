package com.belnelia.tvliveremote.utils;

import com.belnelia.tvliveremote.TVLiveApplication;

/**
 * Folders the app keeps its own files in.
 */
public class StoragePaths {

    /** Where the start-screen ad image (com_belnelia_ad.png) is saved. */
    public static String adDir = TVLiveApplication.getTVContext().getFilesDir().getAbsolutePath() + "/ad";
}
