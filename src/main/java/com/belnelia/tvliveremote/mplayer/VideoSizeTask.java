package com.belnelia.tvliveremote.mplayer;

import android.widget.RelativeLayout;

/**
 * Keeps the video's aspect ratio: the surface gets the given left and right margin (none when the
 * video is wider than the screen).
 */
class VideoSizeTask implements Runnable {

    private final VideoActivity activity;
    private final int margin;

    VideoSizeTask(VideoActivity activity, int margin) {
        this.activity = activity;
        this.margin = margin;
    }

    @Override
    public void run() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.surfaceView.getLayoutParams();
        params.leftMargin = Math.max(margin, 0);
        params.rightMargin = Math.max(margin, 0);
        activity.surfaceView.setLayoutParams(params);
    }
}
