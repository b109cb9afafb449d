/*
 * Launches the older VideoActivity under Robolectric with url, title and seekTime extras, gives it
 * a fake surface, and checks playback, the progress bar, key handling, control broadcasts, the
 * decoder menu and lag reports through the shared PlayerManager singleton. Each launch first
 * registers the media's duration with ShadowMediaPlayer, and the create listener keeps the newest
 * shadow player so tests can fire info events such as the first frame or buffering. After any step
 * that posts work the main looper is idled, while cases that reach the backend poll with short
 * real sleeps because their HTTP calls run on other threads. setUp and tearDown both put the
 * singleton back on the hard decoder and stop it, so player state does not carry from one test to
 * the next.
 */
package com.belnelia.tvliveremote.mplayer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Process;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older player screen, started by its class name with a url, as the app's intents do.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class VideoActivityTest {

    /**
     * Registered with a 120000 ms duration in most tests, so the bar maximum is 120 and positions
     * divided by 1000 read as whole seconds.
     */
    private static final String MOVIE = "http://127.0.0.1:9/movie.mp4";

    private Application app;
    /**
     * A process-wide singleton that the activity drives, so playing state and position are read
     * from it rather than from the activity.
     */
    private final PlayerManager player = PlayerManager.getInstance();
    private VideoActivity activity;
    /**
     * Holds the shadow of the most recently created MediaPlayer; firstFrame and the lag test use
     * it, so they only work after start has created a player.
     */
    private ShadowMediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered anew in every test so the field follows the player that the next start
        // creates.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = shadow);
        // Undoes the smart decoder that the menu test stores in the singleton, before any screen
        // is launched.
        player.changeSoftPlayer(PlayerManager.TYPE_HARD);
        player.stop();
    }

    @After
    public void tearDown() {
        player.changeSoftPlayer(PlayerManager.TYPE_HARD);
        player.stop();
    }

    @Test
    public void playsTheUrlAndAppliesSeekTimeOnce() {
        // A 120000 ms duration gives a bar maximum of 120, and seekTime 30 is in seconds: the
        // player lands on 30000 ms, so both position / 1000 and the bar read 30.
        start(MOVIE, 120000, 30);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.verticalBarLayer.getVisibility());
        assertEquals(120, activity.progressLayer.getMax());
        assertEquals(30, player.getCurrentPosition() / 1000);
        assertEquals(30, activity.progressLayer.getProgress());
    }

    @Test
    public void rightKeyMovesTheBarAndSeeksOnKeyUp() {
        start(MOVIE, 120000, 0);
        // A single press moves the bar by 10 s at once, but the player is only moved after a short
        // delay, which is why the position is checked after 300 ms of looper time.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(View.VISIBLE, activity.seekIcon.getVisibility());
        assertEquals(10, activity.progressLayer.getProgress());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(10, player.getCurrentPosition() / 1000);
        // Left from 10 s steps back by the same 10 s, to 0.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, player.getCurrentPosition() / 1000);
    }

    @Test
    public void okPausesAndResumes() {
        start(MOVIE, 120000, 0);
        // OK toggles between pause and play, and the plate layer is shown only while paused.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.plateLayer.getVisibility());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.plateLayer.getVisibility());
    }

    @Test
    public void menuDecoderChoiceIsStoredAndRelaunchesThroughTransition() {
        start(MOVIE, 120000, 0);
        key(KeyEvent.KEYCODE_MENU);
        assertEquals("硬解码", ((android.widget.TextView) activity.findViewById(R.id.player_cur_model)).getText());
        key(KeyEvent.KEYCODE_DPAD_CENTER); // the focused smart (auto) button
        // The choice is saved as 2 under "playerType" in the "data" preferences and copied to the
        // singleton; the activity then kills its own process, which ShadowProcess only records, so
        // the test keeps running.
        assertEquals(2, app.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("playerType", 0));
        assertEquals(PlayerManager.TYPE_SMART, player.getPlayerType());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The relaunch goes through TransitionNullActivity; the test adds channelId 101 itself to
        // check that this extra is carried into the player intent along with the url and title.
        Intent transition = shadowOf(app).getNextStartedActivity();
        assertEquals(TransitionNullActivity.class.getName(), transition.getComponent().getClassName());
        transition.putExtra("channelId", 101);
        Robolectric.buildActivity(TransitionNullActivity.class, transition).create();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.belnelia.video.player", relaunch.getAction());
        assertEquals(MOVIE, relaunch.getStringExtra("url"));
        assertEquals("movie", relaunch.getStringExtra("title"));
        assertEquals(101, relaunch.getIntExtra("channelId", 0));
    }

    @Test
    public void volumeKeysStepTheMusicStream() {
        start(MOVIE, 120000, 0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5, one up gives 6 and two downs give 4, showing that each key moves
        // STREAM_MUSIC by exactly one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void controlBroadcastsPauseResumeSeekAndStop() {
        start(MOVIE, 120000, 0);
        // Control arrives as broadcast actions; broadcast idles the looper so the receiver has run
        // before the asserts.
        broadcast(new Intent("com.belnelia.video.pause"));
        assertFalse(player.isPlaying());
        broadcast(new Intent("com.belnelia.video.resume"));
        assertTrue(player.isPlaying());
        // seekTime is in seconds: 50 becomes a position of 50000 ms.
        broadcast(new Intent("com.belnelia.video.seek").putExtra("seekTime", 50));
        assertEquals(50, player.getCurrentPosition() / 1000);
        broadcast(new Intent("com.belnelia.video.stop"));
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying());
    }

    @Test
    public void tinyUrlIsPlayedAndBaiduYunGoesToTheLocalWebServer() throws Exception {
        String base = BackendTestApp.backend.getBaseUrl();
        // The backend resolves the tinyurl to this media path on the same server, and registering
        // it with 60000 ms lets the resolved address prepare.
        addMedia(base + "/epg/media/movie1.mp4", 60000);
        start(base + "/epg/tinyurl/movie1?tinyurl=true", 0, 0);
        // Resolution happens off the main thread, so the loop sleeps and idles up to 100 times,
        // about 5 s, until playback starts.
        for (int i = 0; i < 100 && !player.isPlaying(); i++) {
            waitABit();
        }
        // The bar maximum is read after the first frame: 60000 ms gives 60.
        firstFrame();
        assertEquals(60, activity.progressLayer.getMax());

        // With getm3u8formhttp=true the resolved playlist is not played directly; the activity
        // broadcasts it to the local web server, so the test scans sent broadcasts for the URL
        // action and checks that its JSON names a segment path.
        start(base + "/epg/tinyurl/pan1?tinyurl=true&getm3u8formhttp=true", 0, 0);
        String json = null;
        for (int i = 0; i < 100 && json == null; i++) {
            waitABit();
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.belnelia.tvliveremote.WebServer.ACTION.URL".equals(sent.getAction())) {
                    json = sent.getStringExtra("com.belnelia.tvliveremote.WebServer.EXTRA.URL");
                }
            }
        }
        assertTrue(json, json.contains("/epg/media/pan1/2.ts"));
    }

    @Test
    public void bufferingOver3sIsReportedAsLag() throws Exception {
        // the report server, as the server config names it
        app.getSharedPreferences("data", 0).edit().putString("ynm_url", BackendTestApp.backend.getBaseUrl() + "/ynm").commit();
        start(MOVIE, 120000, 0);
        // Requests are counted first so that only a report sent during this test is matched.
        int before = BackendTestApp.backend.requests.size();
        // Buffering starts, more than 3 s of real time passes, and buffering ends; the report is
        // then posted from a background thread, so the loop below polls for it.
        mediaPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        Thread.sleep(3100); // the lag is measured on the wall clock
        mediaPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        boolean reported = false;
        for (int i = 0; i < 100 && !reported; i++) {
            waitABit();
            // Copied before slicing because the backend's list can grow while the loop reads it.
            List<String> requests = new ArrayList<>(BackendTestApp.backend.requests);
            for (String request : requests.subList(before, requests.size())) {
                reported |= request.startsWith("POST /ynm/reportLagInfo");
            }
        }
        assertTrue(reported);
    }

    @Test
    public void failedTinyUrlAndBadUrlShowTheAddressNote() throws Exception {
        // The backend resolves nothing for this tinyurl, so after the background lookup the url
        // error note appears.
        start(BackendTestApp.backend.getBaseUrl() + "/epg/tinyurl/nothing?tinyurl=true", 0, 0);
        for (int i = 0; i < 100 && activity.noteBg.getVisibility() != View.VISIBLE; i++) {
            waitABit();
        }
        assertEquals(app.getString(R.string.urlError), activity.noteText.getText().toString());

        // With duration 0 nothing is registered for this address, so preparing fails at once and
        // the note shows without any waiting.
        start("http://127.0.0.1:9/unknown.mp4", 0, 0);
        assertEquals(View.VISIBLE, activity.noteBg.getVisibility());
        assertEquals(app.getString(R.string.urlError), activity.noteText.getText().toString());
    }

    @Test
    public void stalledStartShowsThePlayErrorAfter20s() {
        // A negative value registers the media with a -1 preparation delay, so prepare never
        // completes.
        addMedia(MOVIE, -1); // never gets prepared
        start(MOVIE, 0, 0);
        // Nothing after 19 s but the play error after 21 s puts the start timeout between the two.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(View.GONE, activity.noteBg.getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, activity.noteBg.getVisibility());
        assertEquals(app.getString(R.string.playError), activity.noteText.getText().toString());
        assertEquals(View.GONE, activity.verticalBarLayer.getVisibility());
    }

    // ---- helpers ----

    private void addMedia(String url, int durationOrNeverPrepared) {
        // A negative argument gives MediaInfo(60000, -1), which never prepares; otherwise the
        // value is the duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), durationOrNeverPrepared < 0
                ? new ShadowMediaPlayer.MediaInfo(60000, -1) : new ShadowMediaPlayer.MediaInfo(durationOrNeverPrepared, 0));
    }

    /** Starts the screen with url (its media known when durationMs > 0) and gives it its surface. */
    private void start(String url, int durationMs, int seekTime) {
        // A zero duration leaves the url unregistered, for addresses that are resolved first or
        // meant to fail.
        if (durationMs > 0) {
            addMedia(url, durationMs);
        }
        Intent intent = new Intent(app, VideoActivity.class).putExtra("url", url).putExtra("title", "movie")
                .putExtra("seekTime", seekTime);
        // setup() takes the activity through create, start, resume and becoming visible.
        activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.surface)).getFakeSurfaceHolder();
        // Robolectric never creates the surface by itself; calling surfaceCreated on each
        // registered callback is what lets the activity hand the surface to the player and start.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        shadowOf(getMainLooper()).idle();
        // The first frame is fired only for a playing player, since mediaPlayer may be unset or
        // belong to a failed start otherwise.
        if (player.isPlaying()) {
            firstFrame();
        }
    }

    private void waitABit() throws InterruptedException {
        // The real sleep gives background threads time to finish, and idle then runs whatever they
        // posted to the main looper.
        Thread.sleep(50);
        shadowOf(getMainLooper()).idle();
    }

    /** The player shows its first frame. */
    private void firstFrame() {
        // Fired on the newest shadow player; the looper idle lets the activity react before the
        // caller asserts.
        mediaPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        shadowOf(getMainLooper()).idle();
    }

    private void key(int code) {
        // Both down and up are sent because the side keys move the bar on down and seek only on
        // up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }
}
