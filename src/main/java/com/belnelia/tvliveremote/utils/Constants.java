package com.belnelia.tvliveremote.utils;

import com.belnelia.tvliveremote.TVLiveApplication;

public class Constants {

    /** Folder the APKs sent from the phone are downloaded to, ending in "/". */
    public static final String DOWNLOAD_APP_PATH =
            TVLiveApplication.getTVContext().getFilesDir().getAbsolutePath() + "/download/";
}
