package com.belnelia.tvliveremote.mplayer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Process-wide single instance around at most one MediaPlayer. It registers itself as every
 * listener on that player and forwards events to one PlayerListener.
 */
public final class PlayerManager implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener {

	private static final String TAG = "PlayerManager";

	private static PlayerManager mPlayerManager = null;
	private MediaPlayer mMediaPlayer = null;

	private PlayerManager() {
	}

	/**
	 * synchronized so concurrent first calls still create only one instance.
	 */
	public synchronized static PlayerManager getInstance() {
		if (mPlayerManager == null) {
			mPlayerManager = new PlayerManager();
		}
		return mPlayerManager;
	}

	interface PlayerListener {
		void onEvent(int type, int extra);
		void onSizeChanged(int width, int height);
	}

	/**
	 * Returns 0 with no player or while status is EVENT_DEFAULT; the initial -1 is not
	 * EVENT_DEFAULT, so it does not block the call.
	 */
	public int getDuration() {
		int duration = 0;
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			duration = mMediaPlayer.getDuration();
		}
		return duration;
	}
	
	public int getCurrentPosition() {
		int current = 0;
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			current = mMediaPlayer.getCurrentPosition();
		}
		return current;
	}

	public static final int EVENT_DEFAULT = 0;
	public static final int EVENT_PLAY_OK = 2000;
	public static final int EVENT_PLAY_COMPLETE = 2001;
	public static final int EVENT_PLAY_PAUSE = 2002;
	public static final int EVENT_PLAY_ERROR = 2003;

	/**
	 * Starts at -1, which matches neither EVENT_DEFAULT nor any EVENT_PLAY code.
	 */
	private int playStatus = -1;

	public int getPlayStatus() {
		// Any stored status is hidden as -1 once the player is gone.
		if (mMediaPlayer == null) {
			return -1;
		}

		return playStatus;
	}

	/**
	 * Does not touch the player: it resets status and opens the activity for
	 * "com.belnelia.video.player" on the main thread. NEW_TASK is required when the context is not an
	 * Activity. A null or empty url is ignored.
	 */
	public void play(final String url) {
		LogUtil.i(TAG, "play url : " + url);
		if (TextUtils.isEmpty(url)) {
			return;
		}
		playStatus = EVENT_DEFAULT;
		final Intent intent = new Intent("com.belnelia.video.player");
		intent.putExtra("url", url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				TVLiveApplication.getTVContext().startActivity(intent);
			}
		});

	}

	public void start(String playUrl) {
		try {
			LogUtil.d(TAG, "play url== " + playUrl);
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}

			// reset() lets one player be reused for a new url from any state; prepareAsync returns
			// at once and onPrepared starts playback. Failures are only logged, so the caller gets
			// no signal.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(playUrl);

			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.prepareAsync();

		} catch (Exception e) {
			LogUtil.d(TAG, "-- play error. ");
			e.printStackTrace();
		}
	}

	public void resume() {
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			mMediaPlayer.start();
			playStatus = EVENT_PLAY_OK;
		}
	}

	public void pause() {
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			mMediaPlayer.pause();
			playStatus = EVENT_PLAY_PAUSE;
		}
	}

	/**
	 * Position is in milliseconds; callers convert seconds by multiplying by 1000.
	 */
	public void seek(int seek) {
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			mMediaPlayer.seekTo(seek);
		}
	}

	public void stop() {
		if (mMediaPlayer != null) {
			// Status is cleared first so the guarded calls stop using the player. After nulling
			// it, the next setHolder or start builds a fresh one.
			playStatus = EVENT_DEFAULT;
			mMediaPlayer.stop();
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			LogUtil.d(TAG, "-- stop finish");
		}
	}

	public void setHolder(SurfaceHolder holder) {
		// Creates the player if needed so the display is attached before start() sets the data
		// source.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		mMediaPlayer.setDisplay(holder);
	}

	public boolean isPlaying() {
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		LogUtil.d(TAG, "-- onCompletion");
		playStatus = EVENT_PLAY_COMPLETE;
		if (mPlayerListener != null) {
			mPlayerListener.onEvent(EVENT_PLAY_COMPLETE, 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtil.d(TAG, "-- onError what : " + what + "; extra : " + extra);
		if (mPlayerListener != null) {
			mPlayerListener.onEvent(EVENT_PLAY_ERROR, extra);
		}
		playStatus = EVENT_PLAY_ERROR;
		// Returning false makes MediaPlayer also call onCompletion, so the listener sees ERROR
		// then COMPLETE, and status ends as EVENT_PLAY_COMPLETE.
		return false;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Either code marks playback OK before the event is forwarded. Raw info codes share the
		// listener's type space with the EVENT_ values.
		if (what == MediaPlayer.MEDIA_INFO_RENDERING_START
				|| what == 704) {
			LogUtil.d(TAG, "-- play success");
			playStatus = EVENT_PLAY_OK;
		}
		if (mPlayerListener != null) {
			mPlayerListener.onEvent(what, extra);
		}
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		LogUtil.d(TAG, " -- onPrepared");
		if (mMediaPlayer != null) {
			mMediaPlayer.start();// 播放
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		LogUtil.d(TAG, " onVideoSizeChanged width : " + width + "; height : "
				+ height);

		if (mPlayerListener != null) {
			mPlayerListener.onSizeChanged(width, height);
		}
	}

	private PlayerListener mPlayerListener = null;

	/**
	 * Holds one listener; each call replaces the previous one.
	 */
	public void addListener(PlayerListener l) {
		mPlayerListener = l;
	}
}
