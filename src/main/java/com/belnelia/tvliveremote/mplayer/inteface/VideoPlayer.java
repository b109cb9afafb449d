package com.belnelia.tvliveremote.mplayer.inteface;

import android.view.Surface;

/**
 * A player backend: plays one address onto a Surface and reports to one PlayerListener. Times are
 * in milliseconds.
 */
public interface VideoPlayer {

	void play(String url);

	void pause();

	void resume();

	void stop();

	void release();

	void seek(int ms);

	int getDuration();

	int getCurrentPosition();

	/** Download speed in bytes/s, 0 when unknown. */
	long getCurSpeed();

	/** Bit rate in Kbps, 0 when unknown. */
	long getBitRate();

	boolean isPlaying();

	void setSurface(Surface surface);

	void addListener(PlayerListener listener);
}
