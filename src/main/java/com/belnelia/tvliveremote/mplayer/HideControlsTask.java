package com.belnelia.tvliveremote.mplayer;

import android.view.View;

import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * 20 s after a start or a buffering start that did not end: gives up, hides the loading icon and
 * the controls and shows the play-error note.
 */
class HideControlsTask implements Runnable {

    private final VideoActivity activity;

    HideControlsTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LogUtil.info("VideoActivity", " play timeout");
        PlayerController.getInstance().stop();
        activity.playing = false;
        activity.verticalBarLayer.setVisibility(View.GONE);
        activity.controlLayer.setVisibility(View.GONE);
        activity.progressLayer.setVisibility(View.GONE);
        activity.plateLayer.hide();
        activity.noteBg.setVisibility(View.VISIBLE);
        activity.noteText.setText(R.string.playError);
    }
}
