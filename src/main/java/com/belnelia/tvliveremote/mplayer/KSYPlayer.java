/*
 * Adapts the KSY media player to the app's VideoPlayer interface. play builds a fresh
 * KSYMediaPlayer, waits for the Surface set through setSurface, passes an optional base64 user
 * agent from the URL as a header, and prepares asynchronously; onPrepared then starts playback.
 * Player callbacks become PlayerEvent objects or size changes for the single listener set by
 * addListener. The control methods act on the player made by the latest play call.
 */
package com.belnelia.tvliveremote.mplayer;

import android.net.Uri;
import android.util.Base64;
import android.view.Surface;

import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYMediaPlayer;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.mplayer.inteface.PlayerListener;
import com.belnelia.tvliveremote.mplayer.inteface.VideoPlayer;
import com.belnelia.tvliveremote.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KSYPlayer implements VideoPlayer, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnCompletionListener
		, IMediaPlayer.OnInfoListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnVideoSizeChangedListener{

	private static final String TAG = "KSYPlayer";
	private Surface mSurface;
    private KSYMediaPlayer mKSYMediaPlayer;
    private PlayerListener mPlayerListener;

	@Override
	public void play(String playUrl) {
		try {
			mKSYMediaPlayer = new KSYMediaPlayer.Builder(TVLiveApplication.getTVContext()).build();
			mKSYMediaPlayer.setOnCompletionListener(this);
			mKSYMediaPlayer.setOnPreparedListener(this);
			mKSYMediaPlayer.setOnInfoListener(this);
			mKSYMediaPlayer.setOnVideoSizeChangedListener(this);
			mKSYMediaPlayer.setOnErrorListener(this);
			mKSYMediaPlayer.setScreenOnWhilePlaying(true);
			
			// Polls every 30 ms on the calling thread until setSurface supplies a surface, so play
			// blocks for as long as none is set.
			while (null == mSurface) {
				// surface还没有显示出来，需要等待一段时间
				LogUtil.d(TAG, " surface not ready, wait 30ms");
				Thread.sleep(30);
			}
			
			mKSYMediaPlayer.setSurface(mSurface);
			
	        // pattern: (stream url )?useragent=( base64 encoded useragent string)
	        Pattern pattern = Pattern.compile("[&\\?]useragent=");
	        Matcher matcher = pattern.matcher(playUrl);
	        Map<String, String> header = new HashMap<String, String>();
	        while (matcher.find()) {
	        	String idx = matcher.group();
	        	
	        	// indexOf finds the first occurrence of the matched text, and each further match
	        	// overwrites the same header key, so at most one User-Agent entry results.
	        	int start = playUrl.indexOf(idx);
	        	String encodedUA = playUrl.substring(start + idx.length());
	        	String userAgent = new String(Base64.decode(encodedUA, Base64.DEFAULT));
	        	LogUtil.d(TAG, "userAgent : " + userAgent);
	            header.put("User-Agent", userAgent);
	        }
			
			// Without a user agent the plain string overload is used; with one, the Uri overload
			// that carries headers is used.
			if (header.isEmpty()) {
				mKSYMediaPlayer.setDataSource(playUrl);
			} else {
				mKSYMediaPlayer.setDataSource(TVLiveApplication.getTVContext(), Uri.parse(playUrl), header);
			}

			mKSYMediaPlayer.prepareAsync();
		} catch (Exception e) {
			// Any failure while building, waiting or setting the source, including invalid base64,
			// is reported as TYPE_URL_ERROR with reason 0.
			e.printStackTrace();
			// The address could not be opened.
			if (mPlayerListener != null) {
				mPlayerListener.onPlayEvent(new PlayerEvent(PlayerEvent.TYPE_URL_ERROR, 0));
			}
		}
	}

	@Override
	public void pause() {
		// This and the other control calls need a prior play, which creates the player.
		mKSYMediaPlayer.pause();
	}

	@Override
	public void resume() {
		mKSYMediaPlayer.start();
	}

	@Override
	public void stop() {
		mKSYMediaPlayer.stop();
	}

	@Override
	public void release() {
        // Stop, reset and release run in that order; afterwards only a new play call gives a
        // usable player.
        mKSYMediaPlayer.stop();
        mKSYMediaPlayer.reset();
        mKSYMediaPlayer.release();
	}

	@Override
	public void seek(int seekTime) {
		mKSYMediaPlayer.seekTo(seekTime);
	}

	@Override
	public int getDuration() {
		return (int) mKSYMediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return (int) mKSYMediaPlayer.getCurrentPosition();
	}
	
	@Override
	public long getCurSpeed() {
		return 0;
	}
	
	@Override
	public long getBitRate() {
		return 0;
	}

	@Override
	public boolean isPlaying() {
		return mKSYMediaPlayer.isPlaying();
	}

	@Override
	public void setSurface(Surface surface) {
		mSurface = surface;
	}

	@Override
	public void addListener(PlayerListener listener) {
		mPlayerListener = listener;
	}

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
    	LogUtil.d(TAG, " onCompletion  " + mKSYMediaPlayer.getDuration());
    	// A duration of 0 suppresses the completion event.
    	if (mKSYMediaPlayer.getDuration() != 0) {
	    	PlayerEvent event = new PlayerEvent();
	    	event.setType(PlayerEvent.TYPE_COMPLETE);
	    	if (mPlayerListener != null) {
	    		mPlayerListener.onPlayEvent(event);    		
	    	}
    	}
    }
    
	@Override
	public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
		PlayerEvent event = new PlayerEvent();
		event.setType(PlayerEvent.TYPE_ERROR);
		if (mPlayerListener != null) {
			mPlayerListener.onPlayEvent(event);
		}
		return false;
	}

	@Override
	public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
		PlayerEvent event = new PlayerEvent();
		
		switch (what) {
		case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
			event.setType(PlayerEvent.TYPE_STARTED);
			break;
		case IMediaPlayer.MEDIA_INFO_BUFFERING_START:
			event.setType(PlayerEvent.TYPE_BUFFERING_START);
			break;
		case IMediaPlayer.MEDIA_INFO_BUFFERING_END:
			event.setType(PlayerEvent.TYPE_BUFFERING_END);
			break;
		default:
			// Other info codes pass through unmapped: the player's what becomes the event type and
			// extra becomes its reason.
			event.setType(what);
			event.setReason(extra);
			break;
		}
		if (mPlayerListener != null) {
			mPlayerListener.onPlayEvent(event);
		}
		return false;
	}

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
    	LogUtil.d(TAG, " -- onPrepared");
        if (mKSYMediaPlayer != null) {
        	// must call start method when onPrepared called (no auto start)
        	mKSYMediaPlayer.start();
        }
    }

	@Override
	public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int width, int height, int sarNum, int sarDen) {
		LogUtil.d(TAG, " onVideoSizeChanged "
				+ "width : " + width + "; height : " + height );
		if (mPlayerListener != null) {
			// Only width and height are forwarded; the sample aspect ratio is dropped.
			mPlayerListener.onVideoSizeChange(width, height);
		}
	}

}
