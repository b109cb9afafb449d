package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.utils.AppUtil;

/**
 * Shows the download speed while loading: the player's own figure each second, or else the
 * device's received bytes over two seconds.
 */
class SpeedUpdateTask implements Runnable {

    private final VideoActivity activity;

    SpeedUpdateTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long speed = PlayerController.getInstance().getDownloadSpeed();
        if (speed > 0) {
            activity.speedText.setText("" + speed / 1024 + "KB/s");
            activity.handler.postDelayed(this, 1000);
        } else {
            long now = AppUtil.getSpeedBaseline();
            activity.speedText.setText("" + (now - activity.speedStartTime) / 1024 / 2 + "KB/s");
            activity.speedStartTime = now;
            activity.handler.postDelayed(this, 2000);
        }
    }
}
