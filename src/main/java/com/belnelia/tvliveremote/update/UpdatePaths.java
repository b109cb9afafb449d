package com.belnelia.tvliveremote.update;

import com.belnelia.tvliveremote.engine.update.UpdateManager;

/**
 * The one folder self-update APKs are downloaded to, pushed or found by the update check alike.
 */
public class UpdatePaths {

    public static final String DOWNLOAD_FILE_PATH = UpdateManager.DOWNLOAD_PATH;
}
