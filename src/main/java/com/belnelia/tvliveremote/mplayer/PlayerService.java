package com.belnelia.tvliveremote.mplayer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnelia.player.IPlayerInterface;
import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Serves the state of the PlayerManager through IPlayerInterface (bound by DlnaManager) and closes
 * the player screen on pullBack.
 */
public class PlayerService extends Service {

	private static final String TAG = "PlayerService";

	public static final int STATUS_PLAYING = 0;
	public static final int STATUS_PAUSED = 1;
	public static final int STATUS_STOPPED = 2;
	public static final int STATUS_ERROR = 3;
	/** Opening or buffering the address. */
	public static final int STATUS_LOADING = 4;

	private final IPlayerInterface.Stub mBinder = new IPlayerInterface.Stub() {

		@Override
		public boolean isPlaying() {
			return PlayerManager.getInstance().isPlaying();
		}

		@Override
		public int getPlayStatus() {
			switch (PlayerManager.getInstance().getPlayStatus()) {
				case PlayerManager.EVENT_PLAY_OK:
					return STATUS_PLAYING;
				case PlayerManager.EVENT_PLAY_PAUSE:
					return STATUS_PAUSED;
				case PlayerManager.EVENT_PLAY_ERROR:
					return STATUS_ERROR;
				case PlayerManager.EVENT_DEFAULT:
					return STATUS_LOADING;
				default:
					// no player, or played to the end
					return STATUS_STOPPED;
			}
		}

		@Override
		public int getDuration() {
			return PlayerManager.getInstance().getDuration();
		}

		@Override
		public int getCurrentPosition() {
			return PlayerManager.getInstance().getCurrentPosition();
		}

		@Override
		public void pullBack() {
			LogUtil.d(TAG, "pullBack");
			// The player screen stops and closes on this broadcast.
			Intent intent = new Intent("com.belnelia.video.stop");
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}
}
