/*
 * Runnable passing the end of buffering to the activity's onPlaybackReady, the same call the
 * first-frame task makes.
 */
package com.belnelia.tvliveremote.mplayer;

/**
 * Buffering ended: playback goes on.
 */
class BufferingEndTask implements Runnable {

    private final VideoActivity activity;

    BufferingEndTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onPlaybackReady();
    }
}
