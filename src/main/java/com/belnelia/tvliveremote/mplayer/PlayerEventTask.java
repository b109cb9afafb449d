package com.belnelia.tvliveremote.mplayer;

import com.belnelia.tvliveremote.utils.PlayUtil;

/**
 * Refreshes the title, with the bit rate once the player knows it.
 */
class PlayerEventTask implements Runnable {

    private final VideoActivity activity;

    PlayerEventTask(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        long bitrate = PlayerController.getInstance().getBitrate();
        String title = PlayUtil.getInstance().formatTitle(activity.title);
        activity.titleText.setText(bitrate > 0 ? title + " / " + "码率：" + bitrate + "Kbps" : title);
    }
}
