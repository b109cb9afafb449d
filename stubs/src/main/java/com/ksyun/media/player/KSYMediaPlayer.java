// Stand-in for the KSY player SDK's KSYMediaPlayer (com.ksyun.media.player): the members KSYPlayer
// calls, handed on to android.media.MediaPlayer. Its callbacks are passed back as IMediaPlayer ones.
package com.ksyun.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.Map;

public class KSYMediaPlayer implements IMediaPlayer {

    private final Context mContext;
    private final MediaPlayer mPlayer = new MediaPlayer();

    private KSYMediaPlayer(Context context) {
        mContext = context;
    }

    public static class Builder {
        private final Context mContext;

        public Builder(Context context) {
            mContext = context;
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer(mContext);
        }
    }

    public void setOnPreparedListener(final OnPreparedListener l) {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                l.onPrepared(KSYMediaPlayer.this);
            }
        });
    }

    public void setOnCompletionListener(final OnCompletionListener l) {
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                l.onCompletion(KSYMediaPlayer.this);
            }
        });
    }

    public void setOnInfoListener(final OnInfoListener l) {
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                return l.onInfo(KSYMediaPlayer.this, what, extra);
            }
        });
    }

    public void setOnErrorListener(final OnErrorListener l) {
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return l.onError(KSYMediaPlayer.this, what, extra);
            }
        });
    }

    /**
     * This stub always passes a sample aspect ratio of 1:1, whatever the stream holds, whereas the
     * KSY player reports the stream's own ratio.
     */
    public void setOnVideoSizeChangedListener(final OnVideoSizeChangedListener l) {
        mPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // square pixels
                l.onVideoSizeChanged(KSYMediaPlayer.this, width, height, 1, 1);
            }
        });
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        mPlayer.setScreenOnWhilePlaying(screenOn);
    }

    public void setSurface(Surface surface) {
        mPlayer.setSurface(surface);
    }

    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        mPlayer.setDataSource(context != null ? context : mContext, uri, headers);
    }

    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        mPlayer.stop();
    }

    public void reset() {
        mPlayer.reset();
    }

    public void release() {
        mPlayer.release();
    }

    public void seekTo(long msec) {
        // The long position is narrowed to int for MediaPlayer, so positions past
        // Integer.MAX_VALUE ms wrap in this stub, unlike KSY's seekTo, which takes a long.
        mPlayer.seekTo((int) msec);
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public long getCurrentPosition() {
        return mPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }
}
