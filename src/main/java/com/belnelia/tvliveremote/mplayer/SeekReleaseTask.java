package com.belnelia.tvliveremote.mplayer;

import android.view.View;

/**
 * After LEFT/RIGHT are let go: seeks the player to the position the progress bar was moved to.
 */
class SeekReleaseTask implements Runnable {

    private final VideoActivity activity;

    SeekReleaseTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        PlayerController.getInstance().seek(activity.progressLayer.getProgress() * 1000);
        activity.seekIcon.setVisibility(View.GONE);
        // the progress tick follows the player again
        activity.playing = !activity.paused;
    }
}
