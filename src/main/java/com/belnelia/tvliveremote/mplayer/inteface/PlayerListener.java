package com.belnelia.tvliveremote.mplayer.inteface;

import com.belnelia.tvliveremote.mplayer.PlayerEvent;

/**
 * Receives the events of a player backend (codes in {@link PlayerEvent}) and the video size.
 */
public interface PlayerListener {

	void onPlayEvent(PlayerEvent event);

	void onVideoSizeChange(int width, int height);
}
