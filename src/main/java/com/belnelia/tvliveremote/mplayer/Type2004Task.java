package com.belnelia.tvliveremote.mplayer;

/**
 * Buffering ended: playback goes on.
 */
class Type2004Task implements Runnable {

    private final VideoActivity activity;

    Type2004Task(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onPlaybackReady();
    }
}
