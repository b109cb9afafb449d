/*
 * Tests PlayerManager's decoder choice and its wait for a surface. useIjkPlayer makes
 * getPlayerType report TYPE_SOFT and writes playerType 1 to the "data" preferences, and
 * changeSoftPlayer(TYPE_SOFT) writes 3. With no display set, start() does not play. Once a holder
 * with a surface arrives and the main looper runs, playback begins and reports the duration
 * registered with the shadow media player. tearDown goes back to TYPE_HARD because the singleton
 * and its stored preference outlive the test.
 */
package com.belnelia.tvliveremote.mplayer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import com.belnelia.tvliveremote.BackendTestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The decoder choice: IJK for one run, soft (the KSY backend) kept in the preferences the players read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class PlayerManagerTest {

    private static final String MOVIE = "http://127.0.0.1:9/soft.mp4";

    private final PlayerManager player = PlayerManager.getInstance();

    @After
    public void tearDown() {
        player.changeSoftPlayer(PlayerManager.TYPE_HARD);
    }

    @Test
    public void ijkIsForThisRunAndSoftIsStoredAndPlaysOnceASurfaceComes() {
        Context app = RuntimeEnvironment.getApplication();
        player.changeSoftPlayer(PlayerManager.TYPE_HARD);
        // Starting from TYPE_HARD makes the stored value below come only from useIjkPlayer.
        player.useIjkPlayer();
        assertEquals(PlayerManager.TYPE_SOFT, player.getPlayerType());
        assertEquals(1, app.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("playerType", 0));
        // changeSoftPlayer returns true here, and the stored value then changes from 1 to 3.
        assertTrue(player.changeSoftPlayer(PlayerManager.TYPE_SOFT));
        assertEquals(3, app.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("playerType", 0));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<ShadowMediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
        // A null display leaves the started media waiting, so isPlaying stays false after idling.
        player.setDisplay(null);
        player.start(MOVIE);
        shadowOf(getMainLooper()).idle();
        assertFalse(player.isPlaying()); // waits for a surface

        // A Surface over a SurfaceTexture gives the fake holder a real surface to return.
        final Surface surface = new Surface(new SurfaceTexture(0));
        player.setDisplay(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        });
        shadowOf(getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // The last created shadow belongs to the player that was just started; its rendering-start
        // info makes the registered 60000 ms duration readable.
        created.get(created.size() - 1).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertEquals(60000, player.getDuration());
        player.stop();
        assertFalse(player.isPlaying());
    }
}
