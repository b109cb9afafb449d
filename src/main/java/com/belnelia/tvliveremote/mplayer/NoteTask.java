package com.belnelia.tvliveremote.mplayer;

import android.view.View;

/**
 * Shows a note (play over, play error, bad address) in place of the loading icon and the
 * controls, unless a note is already shown.
 */
class NoteTask implements Runnable {

    private final VideoActivity activity;
    private final int noteRes;

    NoteTask(VideoActivity activity, int noteRes) {
        this.activity = activity;
        this.noteRes = noteRes;
    }

    @Override
    public void run() {
        if (activity.noteBg.getVisibility() != View.VISIBLE) {
            activity.playing = false;
            activity.plateLayer.hide();
            activity.verticalBarLayer.setVisibility(View.GONE);
            activity.controlLayer.setVisibility(View.GONE);
            activity.progressLayer.setVisibility(View.GONE);
            activity.noteBg.setVisibility(View.VISIBLE);
            activity.noteText.setText(noteRes);
        }
    }
}
