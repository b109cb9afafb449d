package com.belnelia.tvliveremote.mplayer;

import android.view.View;

/**
 * Hides the title bar and the progress bar some seconds after they were last shown.
 */
class HideProgressTask implements Runnable {

    private final VideoActivity activity;

    HideProgressTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.controlLayer.setVisibility(View.GONE);
        activity.progressLayer.setVisibility(View.GONE);
    }
}
