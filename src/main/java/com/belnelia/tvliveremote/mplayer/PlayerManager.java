package com.belnelia.tvliveremote.mplayer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.mplayer.inteface.PlayerListener;
import com.belnelia.tvliveremote.mplayer.inteface.VideoPlayer;
import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Process-wide single instance around at most one MediaPlayer, the hard decoder (type 1). The
 * smart and soft types (2, 3) hand every call to the KSY backend. Events of both go through
 * onPlayEvent, which keeps the status and forwards them to one PlayerListener.
 */
public final class PlayerManager implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnVideoSizeChangedListener, PlayerListener {

	private static final String TAG = "PlayerManager";

	private static PlayerManager mPlayerManager = null;
	private MediaPlayer mMediaPlayer = null;

	public static final int TYPE_HARD = 1;
	public static final int TYPE_SMART = 2;
	public static final int TYPE_SOFT = 3;

	/** Decoder type, kept in the preference "playerType" of the "data" file. */
	private int mPlayerType;
	private final VideoPlayer mSoftPlayer = new KSYPlayer();
	/** True while the soft backend holds a player made by start(). */
	private boolean mSoftActive = false;
	private SurfaceHolder mHolder = null;
	/** A soft start waiting for a surface. */
	private String mPendingUrl = null;

	private PlayerManager() {
		mPlayerType = prefs().getInt("playerType", TYPE_HARD);
		mSoftPlayer.addListener(this);
	}

	private static SharedPreferences prefs() {
		return TVLiveApplication.getTVContext().getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	private boolean isSoft() {
		return mPlayerType != TYPE_HARD;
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

	/**
	 * Returns 0 with no player or while status is EVENT_DEFAULT; the initial -1 is not
	 * EVENT_DEFAULT, so it does not block the call.
	 */
	public int getDuration() {
		if (isSoft()) {
			return mSoftActive && playStatus != EVENT_DEFAULT ? mSoftPlayer.getDuration() : 0;
		}
		int duration = 0;
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			duration = mMediaPlayer.getDuration();
		}
		return duration;
	}
	
	public int getCurrentPosition() {
		if (isSoft()) {
			return mSoftActive && playStatus != EVENT_DEFAULT ? mSoftPlayer.getCurrentPosition() : 0;
		}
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
		if (isSoft() ? !mSoftActive && mPendingUrl == null : mMediaPlayer == null) {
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
		playStatus = EVENT_DEFAULT;
		if (isSoft()) {
			startSoft(playUrl);
			return;
		}
		try {
			LogUtil.d(TAG, "play url== " + playUrl);
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			}

			// reset() lets one player be reused for a new url from any state; prepareAsync returns
			// at once and onPrepared starts playback. A failure is reported as a bad address.
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(playUrl);
			mMediaPlayer.setDisplay(mHolder);

			mMediaPlayer.setOnCompletionListener(this);
			mMediaPlayer.setOnErrorListener(this);
			mMediaPlayer.setOnInfoListener(this);
			mMediaPlayer.setOnPreparedListener(this);
			mMediaPlayer.setOnVideoSizeChangedListener(this);
			mMediaPlayer.prepareAsync();

		} catch (Exception e) {
			LogUtil.d(TAG, "-- play error. ");
			e.printStackTrace();
			onPlayEvent(new PlayerEvent(PlayerEvent.TYPE_URL_ERROR, 0));
		}
	}

	/**
	 * The KSY backend waits for a surface inside play(), so without one the start is kept until
	 * setDisplay brings it.
	 */
	private void startSoft(String playUrl) {
		LogUtil.d(TAG, "soft play url== " + playUrl);
		if (mSoftActive) {
			mSoftPlayer.release();
			mSoftActive = false;
		}
		if (mHolder == null || mHolder.getSurface() == null) {
			mPendingUrl = playUrl;
			return;
		}
		mPendingUrl = null;
		mSoftPlayer.setSurface(mHolder.getSurface());
		mSoftActive = true;
		mSoftPlayer.play(playUrl);
	}

	public void resume() {
		if (isSoft()) {
			if (mSoftActive && playStatus != EVENT_DEFAULT) {
				mSoftPlayer.resume();
				playStatus = EVENT_PLAY_OK;
			}
			return;
		}
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			mMediaPlayer.start();
			playStatus = EVENT_PLAY_OK;
		}
	}

	public void pause() {
		if (isSoft()) {
			if (mSoftActive && playStatus != EVENT_DEFAULT) {
				mSoftPlayer.pause();
				playStatus = EVENT_PLAY_PAUSE;
			}
			return;
		}
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			mMediaPlayer.pause();
			playStatus = EVENT_PLAY_PAUSE;
		}
	}

	/**
	 * Position is in milliseconds; callers convert seconds by multiplying by 1000.
	 */
	public void seek(int seek) {
		if (isSoft()) {
			if (mSoftActive && playStatus != EVENT_DEFAULT) {
				mSoftPlayer.seek(seek);
			}
			return;
		}
		if (mMediaPlayer != null && playStatus != EVENT_DEFAULT) {
			mMediaPlayer.seekTo(seek);
		}
	}

	public void stop() {
		mPendingUrl = null;
		if (mSoftActive) {
			// The KSY player is released, as the MediaPlayer is below; the next start makes a new one.
			playStatus = EVENT_DEFAULT;
			mSoftActive = false;
			mSoftPlayer.release();
		}
		if (mMediaPlayer != null) {
			// Status is cleared first so the guarded calls stop using the player. After nulling
			// it, the next setHolder or start builds a fresh one.
			playStatus = EVENT_DEFAULT;
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// Not prepared yet or after an error: there is nothing to stop.
				LogUtil.d(TAG, "-- stop in a state without playback");
			}
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
			LogUtil.d(TAG, "-- stop finish");
		}
	}

	/**
	 * Frees the decoder; start() makes a new one.
	 */
	public void release() {
		stop();
	}

	public void setDisplay(SurfaceHolder holder) {
		mHolder = holder;
		if (isSoft()) {
			mSoftPlayer.setSurface(holder == null ? null : holder.getSurface());
			if (mPendingUrl != null) {
				startSoft(mPendingUrl);
			}
			return;
		}
		// Creates the player if needed so the display is attached before start() sets the data
		// source.
		if (mMediaPlayer == null) {
			mMediaPlayer = new MediaPlayer();
		}
		mMediaPlayer.setDisplay(holder);
	}

	public boolean isPlaying() {
		if (isSoft()) {
			return mSoftActive && mSoftPlayer.isPlaying();
		}
		return mMediaPlayer == null ? false : mMediaPlayer.isPlaying();
	}

	/** 1 hard, 2 smart, 3 soft. */
	public int getPlayerType() {
		return mPlayerType;
	}

	/**
	 * Stops the current backend and keeps the new type in the preferences. Returns false for an
	 * unknown type or when the preference could not be written.
	 */
	public boolean changeSoftPlayer(int type) {
		if (type < TYPE_HARD || type > TYPE_SOFT) {
			return false;
		}
		switchType(type);
		return prefs().edit().putInt("playerType", type).commit();
	}

	/**
	 * The soft (IJK) decoder for this run, the stored type unchanged.
	 */
	public void useIjkPlayer() {
		if (mPlayerType == TYPE_HARD) {
			switchType(TYPE_SOFT);
		}
	}

	private void switchType(int type) {
		if (type != mPlayerType) {
			stop();
			mPlayerType = type;
		}
	}

	/**
	 * Kbps; the MediaPlayer does not report it, so 0 (unknown) on the hard decoder.
	 */
	public long getBitRate() {
		return isSoft() && mSoftActive ? mSoftPlayer.getBitRate() : 0;
	}

	/**
	 * Bytes/s; the MediaPlayer does not report it, so 0 (unknown) on the hard decoder.
	 */
	public long getCurSpeed() {
		return isSoft() && mSoftActive ? mSoftPlayer.getCurSpeed() : 0;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		LogUtil.d(TAG, "-- onCompletion");
		onPlayEvent(new PlayerEvent(PlayerEvent.TYPE_COMPLETE, 0));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		LogUtil.d(TAG, "-- onError what : " + what + "; extra : " + extra);
		onPlayEvent(new PlayerEvent(PlayerEvent.TYPE_ERROR, extra));
		// Handled: MediaPlayer then does not call onCompletion, so the status stays an error.
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		// Either code marks playback started; buffering codes map to the event codes, any other
		// info code is passed on as it is.
		PlayerEvent event = new PlayerEvent(what, extra);
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START
				|| what == 704) {
			LogUtil.d(TAG, "-- play success");
			event = new PlayerEvent(PlayerEvent.TYPE_STARTED, 0);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			event = new PlayerEvent(PlayerEvent.TYPE_BUFFERING_START, 0);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			event = new PlayerEvent(PlayerEvent.TYPE_BUFFERING_END, 0);
		}
		onPlayEvent(event);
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

		onVideoSizeChange(width, height);
	}

	/**
	 * Every event of either backend: keeps the status, then forwards it.
	 */
	@Override
	public void onPlayEvent(PlayerEvent event) {
		switch (event.getType()) {
			case 1003:
			case 1009:
			case PlayerEvent.TYPE_STARTED:
				playStatus = EVENT_PLAY_OK;
				break;
			case PlayerEvent.TYPE_COMPLETE:
				playStatus = EVENT_PLAY_COMPLETE;
				break;
			case PlayerEvent.TYPE_ERROR:
			case PlayerEvent.TYPE_URL_ERROR:
				playStatus = EVENT_PLAY_ERROR;
				break;
			default:
				break;
		}
		if (mPlayerListener != null) {
			mPlayerListener.onPlayEvent(event);
		}
	}

	@Override
	public void onVideoSizeChange(int width, int height) {
		if (mPlayerListener != null) {
			mPlayerListener.onVideoSizeChange(width, height);
		}
	}

	private PlayerListener mPlayerListener = null;

	/**
	 * Holds one listener; each call replaces the previous one.
	 */
	public void addListener(PlayerListener l) {
		mPlayerListener = l;
	}

	// The older player's (PlayerController's) names.
	public long getBitrate() { return getBitRate(); }
	public long getDownloadSpeed() { return getCurSpeed(); }
	public void start() { resume(); }
	public void playUrl(String url) { start(url); }
	public void setListener(PlayerListener l) { addListener(l); }
	public boolean setPlayerType(int type) { return changeSoftPlayer(type); }
}
