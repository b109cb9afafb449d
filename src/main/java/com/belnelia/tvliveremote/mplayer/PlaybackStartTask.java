/*
 * Runnable that hands the first frame to onPlaybackReady, sharing that handling with the end of
 * buffering.
 */
package com.belnelia.tvliveremote.mplayer;

/**
 * Playback started (first frame).
 */
class PlaybackStartTask implements Runnable {

    private final VideoActivity activity;

    PlaybackStartTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onPlaybackReady();
    }
}
