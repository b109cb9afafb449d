package com.belnelia.tvliveremote.mplayer;

/**
 * Some seconds after the player went to the background: closes it if it has not come back.
 */
class PauseDelayTask implements Runnable {

    private final VideoActivity activity;

    PauseDelayTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.backgrounded && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
