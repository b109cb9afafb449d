/*
 * Drives the newer VideoActivity through an ActivityController, with intents shaped like the DLNA
 * push, the player action and the start command: plain urls, tinyurl resolution, live channels
 * with time shift, the decoder fallback, episode and hot grids, control broadcasts and lag
 * reports. setUp points the "data" preferences at the backend's epg, ynm and mes paths and
 * installs a media-info provider that records each opened address in played and chooses per
 * address: unknown for "bad" or "playurl_err", never prepared for "never", a buffer stall for
 * "stall", and otherwise a 5400 s film whose first frame fires once. start destroys the previous
 * controller before building a new one, so at most one screen is alive at a time, and waitFor
 * keeps the main looper running while HTTP and live lookups work on other threads. tearDown resets
 * the backend failure code and the PlayerManager singleton.
 */
package com.belnelia.tvliveremote.pages.player;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnelia.base.util.DESCoder;
import com.belnelia.stub.AgentRoutes;
import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.portal.TVLiveActivity;
import com.belnelia.tvliveremote.mplayer.PlayerManager;
import com.belnelia.tvliveremote.mplayer.TransitionNullActivity;
import com.belnelia.tvliveremote.mplayer.layer.Progresslayer;
import com.belnelia.tvliveremote.pages.event.DlnaEvent;
import com.belnelia.tvliveremote.pages.portal.VideoDetailActivity;
import com.belnelia.tvliveremote.webserver.WebService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current player screen, started by its intent as the DLNA push, the player action and the
 * start command do, against the stand-in backend. Media is Robolectric's MediaPlayer: an address
 * with "never" is never prepared, an address with "bad" or the live error address is unknown.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class VideoActivityTest {

    /**
     * The provider gives every address that is not rejected a 5400000 ms duration, so this film is
     * 5400 s long.
     */
    private static final String MOVIE = "http://127.0.0.1:9/film.mp4";

    private Application app;
    private String base;
    private final PlayerManager player = PlayerManager.getInstance();
    /**
     * Kept so the next start, or a test, can take the previous screen through pause, stop and
     * destroy.
     */
    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;
    /** Every address the player opened, in order. */
    private final List<String> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        base = BackendTestApp.backend.getBaseUrl();
        // Zero makes the backend answer normally; failedTinyUrlStartsNothing sets 500.
        BackendTestApp.backend.failWith = 0;
        app.getSharedPreferences("data", Context.MODE_PRIVATE).edit()
                .putString("iepg_url", base + "/epg").putString("ynm_url", base + "/ynm")
                .putString("mes_url", base + "/mes").commit();
        player.changeSoftPlayer(PlayerManager.TYPE_HARD);
        player.stop();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // DataSource keeps the address in a private field, read by reflection to choose
                // the media's behaviour.
                String url = ReflectionHelpers.getField(source, "dataSource");
                played.add(url);
                // Returning null leaves the address unknown to ShadowMediaPlayer, so setting it
                // fails and the activity shows the url error note.
                if (url.contains("bad") || url.contains("playurl_err")) {
                    return null;
                }
                // 5400000 ms is 5400 s, and a -1 preparation delay keeps "never" addresses from
                // ever preparing.
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(5400000, url.contains("never") ? -1 : 0);
                // the first frame, once: Robolectric's start() while playing rewinds to the last stop
                info.scheduleEventAtOffset(1, new ShadowMediaPlayer.MediaEvent() {
                    private boolean shown;

                    @Override
                    public void run(MediaPlayer mp, ShadowMediaPlayer smp) {
                        // The flag lives in the MediaEvent, which belongs to this MediaInfo, so
                        // each opened address shows its first frame once even if the event comes
                        // round again.
                        if (!shown) {
                            shown = true;
                            smp.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                        }
                    }
                });
                if (url.contains("stall")) {
                    // Playback stops being served 100 ms in for 4000 ms of media time, which
                    // raises buffering start and end info events.
                    info.scheduleBufferUnderrunAtOffset(100, 4000);
                }
                return info;
            }
        });
    }

    @After
    public void tearDown() {
        BackendTestApp.backend.failWith = 0;
        player.changeSoftPlayer(PlayerManager.TYPE_HARD);
        player.stop();
    }

    @Test
    public void playsTheUrlWithItsTitleAndSeeksOnce() {
        // The title is sent encrypted with DESCoder, and the screen shows the decrypted text.
        start(new Intent().putExtra("url", MOVIE).putExtra("seekTime", 30)
                .putExtra("title", DESCoder.getInstance().ebotongEncrypto("海上人家")));
        assertEquals("海上人家", text(R.id.title_text));
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.verticalBarLayer).getVisibility());
        assertEquals(30, player.getCurrentPosition() / 1000);
        // Counting the seek broadcasts the app sent proves the starting seek is issued exactly
        // once.
        int seeks = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            seeks += "com.belnelia.video.seek".equals(sent.getAction()) ? 1 : 0;
        }
        assertEquals(1, seeks);
        assertTrue(text(R.id.cur_speed_text).endsWith("KB/s"));
        // the control bar hides itself after 8 s
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(View.GONE, activity.findViewById(R.id.player_control).getVisibility());
    }

    @Test
    public void okPausesAndSideKeysSeekWithAGrowingStepOnKeyUp() {
        start(new Intent().putExtra("url", MOVIE));
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plate).getVisibility());
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.plate).getVisibility());

        // 5400 s: a press moves 10 s, a key held for 5 repeats 27 s more; the player seeks on key-up
        Progresslayer bar = (Progresslayer) activity.findViewById(R.id.progressLayer);
        int from = bar.getProgress();
        // Repeat count 0 is a first press and moves the bar by 10 s.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0));
        assertEquals(from + 10, bar.getProgress());
        // Repeat count 5 adds 27 s more, for 37 in total, while the player itself stays at 0 until
        // key-up.
        activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 5));
        assertEquals(from + 37, bar.getProgress());
        assertEquals(0, player.getCurrentPosition() / 1000);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        // After key-up and 600 ms of looper time the player has caught up to from + 37; a left
        // press then takes it back 10 s to from + 27.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(from + 37, player.getCurrentPosition() / 1000);
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(from + 27, player.getCurrentPosition() / 1000);
    }

    @Test
    public void volumeKeysAndBackTwiceOpensTheHomeScreen() {
        start(new Intent().putExtra("url", MOVIE));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        key(KeyEvent.KEYCODE_BACK); // hides the control bar
        // The second back only shows a toast; the third finishes the screen, stops the player and
        // starts TVLiveActivity.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals("再按一次返回键退出播放", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying());
        assertEquals(TVLiveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // With reStart false the same three backs still finish the screen, but nothing is started
        // after it.
        start(new Intent().putExtra("url", MOVIE).putExtra("reStart", false));
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tinyUrlIsResolvedAndBaiduYunPlaysTheLocalPlaylist() {
        start(new Intent().putExtra("url", base + "/epg/tinyurl/movie1?tinyurl=true"));
        waitFor(() -> player.isPlaying());
        // The tinyurl was resolved by the backend, and its media path is what the player opened.
        assertTrue(played.contains(base + "/epg/media/movie1.mp4"));

        // The web service must exist before the second start, because the player opens the
        // playlist from the local address waited for below rather than from the backend.
        Robolectric.buildService(WebService.class).create();
        start(new Intent().putExtra("url", base + "/epg/tinyurl/pan1?tinyurl=true&getm3u8formhttp=true"));
        waitFor(() -> played.contains("http://127.0.0.1:10079/playUrl/1.m3u8"));
        waitFor(() -> player.isPlaying());
    }

    @Test
    public void failedTinyUrlStartsNothing() {
        start(new Intent().putExtra("url", base + "/epg/tinyurl/nothing?tinyurl=true"));
        // The first start resolves nothing; with failWith at 500 the second gets an error answer,
        // and neither should open any address.
        BackendTestApp.backend.failWith = 500;
        start(new Intent().putExtra("url", base + "/epg/tinyurl/movie1?tinyurl=true"));
        // Waits until the request reaches the backend, gives its answer 300 ms to come back, then
        // runs 25 s of looper time, beyond the 20 s start timeout, to show that no retry or
        // relaunch follows.
        waitFor(() -> BackendTestApp.backend.requests.toString().contains("/epg/tinyurl/movie1"));
        sleepIdle(300);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(played.toString(), played.isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.verticalBarLayer).getVisibility());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void badUrlShowsTheAddressNote() {
        start(new Intent().putExtra("url", "http://127.0.0.1:9/bad.mp4"));
        // The provider rejects any address containing "bad", so the note shows as soon as the
        // screen starts.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.video_note_bg).getVisibility());
        assertEquals(app.getString(R.string.urlError), text(R.id.video_note_txt));
    }

    @Test
    public void stalledStartSwitchesTheDecoderThroughTheTransitionScreen() {
        // videoName is sent URI-encoded and shown decoded as the title; provider, fromType, fromID
        // and assetId must all survive the relaunch.
        start(new Intent().putExtra("url", base + "/never.mp4").putExtra("videoName", Uri.encode("电影"))
                .putExtra("provider", "p1").putExtra("fromType", "search").putExtra("fromID", "7")
                .putExtra("assetId", "1003"));
        assertEquals("电影", text(R.id.title_text));
        // Nothing is started within 19 s; by 23 s the screen has toasted, switched the singleton
        // to TYPE_SMART and finished, leaving the transition intent queued.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("即将为你自动切换为智能解码...", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayerManager.TYPE_SMART, player.getPlayerType());
        assertTrue(activity.isFinishing());

        Intent transition = shadowOf(app).getNextStartedActivity();
        assertEquals(TransitionNullActivity.class.getName(), transition.getComponent().getClassName());
        // Creating TransitionNullActivity with that intent starts the player action, and
        // resolveActivity confirms that action leads back to this VideoActivity.
        Robolectric.buildActivity(TransitionNullActivity.class, transition).create();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.belnelia.video.player", relaunch.getAction());
        assertEquals(base + "/never.mp4", relaunch.getStringExtra("url"));
        assertEquals("p1", relaunch.getStringExtra("provider"));
        assertEquals("7", relaunch.getStringExtra("fromID"));
        assertEquals("1003", relaunch.getStringExtra("assetId"));
        assertEquals(VideoActivity.class.getName(),
                app.getPackageManager().resolveActivity(relaunch, 0).activityInfo.name);
    }

    @Test
    public void liveProgramPlaysTimeShiftAndSwitchesStreamOnStallAndFromTheMenu() {
        // Times are in seconds. The program runs from 600 s ago to 1200 s ahead, so the bar
        // maximum is 1800, and with a null url the first address is live stream 0 with starttime
        // at the program start.
        long now = System.currentTimeMillis() / 1000;
        startLive(101, now - 600, now + 1200, null);
        waitFor(() -> player.isPlaying());
        String first = played.get(played.size() - 1);
        assertTrue(first, first.startsWith(base + "/epg/live/101/0.m3u8?starttime="));
        long shift = Long.parseLong(first.substring(first.indexOf('=') + 1));
        // Allows 5 s between the test's clock reading and the activity's.
        assertTrue(first, Math.abs(shift - (now - 600)) <= 5);
        assertEquals(1800, ((Progresslayer) activity.findViewById(R.id.progressLayer)).getMax());

        key(KeyEvent.KEYCODE_MENU);
        ListView menu = (ListView) activity.findViewById(R.id.menu_list);
        assertEquals(2, menu.getAdapter().getCount());
        // Selecting row 1 of the two-row menu opens model_list; clicking its second option makes
        // the player open stream 1 at the same kind of starttime address.
        menu.getOnItemSelectedListener().onItemSelected(menu, null, 1, 1);
        ListView options = (ListView) activity.findViewById(R.id.model_list);
        assertEquals(2, options.getAdapter().getCount());
        options.performItemClick(null, 1, 1);
        waitFor(() -> played.get(played.size() - 1).startsWith(base + "/epg/live/101/1.m3u8?starttime="));

        // after a pause and resume a seek is still handled once: one new address at the new offset
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        sleepIdle(200);
        controller.pause().resume();
        // Cleared after the resume so that only addresses opened by the seek are counted; the
        // second sleepIdle gives any extra address time to appear before the count.
        played.clear();
        broadcast(new Intent("com.belnelia.video.seek").putExtra("seekTime", 60));
        waitFor(() -> !played.isEmpty());
        sleepIdle(200);
        assertEquals(played.toString(), 1, played.size());

        // a stream that never starts: after 20 s the next stream
        played.clear();
        // The url is given explicitly and contains "never", so stream 0 never prepares;
        // played.get(1) is then the second address opened, stream 1.
        startLive(201, now - 60, now + 600, base + "/epg/live/201/never.m3u8");
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(21));
        waitFor(() -> played.size() > 1 && played.get(1).startsWith(base + "/epg/live/201/1.m3u8?starttime="));
    }

    @Test
    public void unknownChannelShowsTheAddressNote() {
        long now = System.currentTimeMillis() / 1000;
        // The backend knows no channel 999, and the address the live lookup gives back contains
        // "playurl_err", which the provider rejects.
        startLive(999, now - 60, now + 600, null);
        waitFor(() -> activity.findViewById(R.id.video_note_bg).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.urlError), text(R.id.video_note_txt));
        assertTrue(played.toString(), played.get(0).contains("playurl_err"));
    }

    @Test
    public void episodeGridMarksThePlayingEpisodeAndHotItemOpensTheDetailScreen() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A fixed program from 20:00 to 20:45 with asset 1002 gives three episodes, of which the
        // second is the one playing.
        startLive(101, format.parse("2017-03-02 20:00:00").getTime() / 1000,
                format.parse("2017-03-02 20:45:00").getTime() / 1000, null, "1002");
        GridView episodes = (GridView) activity.findViewById(R.id.seq_num_grid);
        waitFor(() -> episodes.getAdapter() != null);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player_seq_num).getVisibility());
        assertEquals(3, episodes.getAdapter().getCount());
        // The playing cell carries a label with its number, while other cells such as cell 0 show
        // the bare number.
        View cell = episodes.getAdapter().getView(1, null, episodes);
        assertEquals("正在播放 第2集", ((TextView) cell.findViewById(R.id.spc_num)).getText().toString());
        assertEquals("1", ((TextView) episodes.getAdapter().getView(0, null, episodes).findViewById(R.id.spc_num)).getText().toString());

        // With asset 1001 the hot grid fills with three items, and clicking the second opens
        // VideoDetailActivity for 1004.
        startLive(101, format.parse("2017-03-02 20:00:00").getTime() / 1000,
                format.parse("2017-03-02 20:45:00").getTime() / 1000, null, "1001");
        GridView hot = (GridView) activity.findViewById(R.id.player_hot_grid);
        waitFor(() -> hot.getAdapter() != null && hot.getAdapter().getCount() == 3);
        hot.performItemClick(null, 1, 1);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("1004", detail.getStringExtra(VideoDetailActivity.KEY_ID));
    }

    @Test
    public void controlBroadcastsAnImageCastAndLagReports() {
        start(new Intent().putExtra("url", base + "/stall.mp4").putExtra("provider", "p1"));
        // a stall of 4 s on the media clock, over 3 s on the wall clock the player measures with
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        sleepIdle(3100);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4000));
        // Holds the lag reports and events that the backend has received.
        AgentRoutes.State agent = AgentRoutes.of(BackendTestApp.backend);
        waitFor(() -> !agent.lagReports.isEmpty());
        // The length is reported in whole seconds: about 3.1 s of wall time gives "3".
        assertEquals("3", agent.lagReports.get(0).get("lagLength"));
        assertEquals("p1", agent.lagReports.get(0).get("movieProvider"));

        broadcast(new Intent("com.belnelia.video.pause"));
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.plate).getVisibility());
        broadcast(new Intent("com.belnelia.video.resume"));
        assertTrue(player.isPlaying());
        broadcast(new Intent("com.belnelia.video.seek").putExtra("seekTime", 50));
        assertEquals(50, player.getCurrentPosition() / 1000);
        broadcast(new Intent("com.belnelia.video.stop"));
        assertTrue(activity.isFinishing());
        // Cleared so that only the event sent while the screen is destroyed counts; controller is
        // nulled so the next start does not destroy it a second time.
        agent.events.clear();
        controller.pause().stop().destroy();
        controller = null;
        waitFor(() -> agent.events.toString().contains("eventId=video_other"));
        assertTrue(agent.events.toString(), agent.events.toString().contains("provider=p1"));

        start(new Intent().putExtra("url", MOVIE));
        // An image push over EventBus ends video playback: the screen finishes and the player
        // stops.
        EventBus.getDefault().post(new DlnaEvent(DlnaEvent.DlnaType.TYPE_IMAGE));
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying());
    }

    // ---- helpers ----

    /** Starts the screen with the extras (the one before it leaves) and gives it its surface. */
    private void start(Intent extras) {
        if (controller != null) {
            // The old screen is taken all the way to destroy first, so its player use and
            // receivers cannot overlap with the new screen's.
            controller.pause().stop().destroy();
        }
        Intent intent = new Intent(app, VideoActivity.class).putExtras(extras);
        // setup() takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        activity = controller.get();
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Robolectric does not create the surface by itself, so each callback is told about it
            // to let the player attach and start.
            callback.surfaceCreated(holder);
        }
        // Advancing only 10 ms of looper time lets short delays such as the first-frame event at 1
        // ms run, while the 8 s bar hide and the 20 s start timer stay pending.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    private void startLive(int channelId, long startTime, long endTime, String url, String... assetId) {
        // A null url makes the activity look up the channel's address itself; the optional assetId
        // is the only vararg that is used.
        Intent intent = new Intent().putExtra("channelId", channelId).putExtra("startTime", startTime)
                .putExtra("endTime", endTime).putExtra("url", url).putExtra("videoName", "CCTV");
        if (assetId.length > 0) {
            intent.putExtra("assetId", assetId[0]);
        }
        start(intent);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        // Idling afterwards means the receiver has handled the intent before the caller asserts.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        shadowOf(getMainLooper()).idle();
    }

    private void sleepIdle(long ms) {
        try {
            // An interrupt only shortens the wait; the looper is idled either way.
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper while background threads (HTTP, live lookups) work, up to 5 s. */
    private void waitFor(BooleanSupplier condition) {
        // 250 rounds of 20 ms give about 5 s; on failure the message lists the addresses played so
        // far.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            sleepIdle(20);
        }
        assertTrue(played.toString(), condition.getAsBoolean());
    }
}
