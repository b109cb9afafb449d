package com.belnelia.tvliveremote;

import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Start-up work that need not hold up the main thread: sets up the image loader the poster pager
 * uses.
 */
class StartupTask extends Thread {

    private final TVLiveApplication application;

    StartupTask(TVLiveApplication application) {
        super("StartupTask");
        this.application = application;
    }

    @Override
    public void run() {
        TVLiveApplication.initImageLoader(application);
        LogUtil.info("StartupTask", " image loader ready");
    }
}
