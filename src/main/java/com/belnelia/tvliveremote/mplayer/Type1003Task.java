package com.belnelia.tvliveremote.mplayer;

/**
 * Playback started (first frame).
 */
class Type1003Task implements Runnable {

    private final VideoActivity activity;

    Type1003Task(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onPlaybackReady();
    }
}
