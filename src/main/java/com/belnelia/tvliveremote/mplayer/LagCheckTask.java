package com.belnelia.tvliveremote.mplayer;

/**
 * Buffering has gone on for a while: shows the loading icon.
 */
class LagCheckTask implements Runnable {

    private final VideoActivity activity;

    LagCheckTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showLoading();
    }
}
