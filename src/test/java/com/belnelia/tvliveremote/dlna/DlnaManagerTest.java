/*
 * Runs the DLNA renderer the way the app does. DlnaService starts DlnaManager's UPnP
 * MediaRenderer, which serves a description and SOAP control over HTTP. Incoming actions reach
 * actionControlReceived, which opens VideoActivity or ImageActivity, sends seek, pause, resume and
 * stop broadcasts to the app's own package, scales the music-stream volume, and reports transport
 * state read from PlayerManager. PlayerManager reaches the player through PlayerService. setUp
 * wires bindService for PlayerService to a real binder. The manager and player are singletons
 * shared across tests, so setUp and tearDown stop playback and the renderer.
 */
package com.belnelia.tvliveremote.dlna;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import com.belnelia.base.util.DESCoder;
import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.dlna.renderer.MediaRenderer;
import com.belnelia.tvliveremote.mplayer.PlayerManager;
import com.belnelia.tvliveremote.mplayer.PlayerService;
import com.belnelia.tvliveremote.pages.player.VideoActivity;

import org.cybergarage.upnp.Action;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DLNA renderer as the app runs it: DlnaService, DlnaManager's UPnP actions and the PlayerService
 * they read the player through.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class DlnaManagerTest {

    /**
     * UPnP AVTransport service type; the helpers use it to look up actions and as the SOAP
     * namespace.
     */
    private static final String AVT = MediaRenderer.AVTRANSPORT;
    /**
     * Port 9 on loopback is never contacted in these tests; the URL only has to match the media
     * info registered in play().
     */
    private static final String MOVIE = "http://127.0.0.1:9/movie.mp4";

    private Application app;
    private final DlnaManager dlna = DlnaManager.getInstance();
    private final PlayerManager player = PlayerManager.getInstance();
    private ShadowMediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the system's part: binding PlayerService gives its binder
        IBinder binder = Robolectric.setupService(PlayerService.class).onBind(new Intent());
        // Makes every bindService call for PlayerService deliver this binder, so DlnaManager can
        // read the player state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), binder);
        // Puts the decoder choice back to hardware and stops any playback left by an earlier test
        // on the singleton.
        player.changeSoftPlayer(PlayerManager.TYPE_HARD);
        player.stop();
    }

    @After
    public void tearDown() {
        player.stop();
        // Stops the renderer a test may have started, because DlnaManager is a singleton and its
        // renderer would otherwise stay up into the next test.
        dlna.stopMediaRenderer();
    }

    @Test
    public void serviceStartsRendererThatAnswersSoapOverHttp() throws Exception {
        Robolectric.buildService(DlnaService.class).create().startCommand(0, 1);
        // Polls for up to 100 × 50 ms = 5 s while the renderer's server starts on its own thread.
        for (int i = 0; i < 100 && !dlna.getMediaRenderer().isRunning(); i++) {
            Thread.sleep(50);
        }
        String base = "http://127.0.0.2:" + dlna.getDlnaPort();
        String description = http(base + "/description.xml", null);
        assertTrue(description.contains("<deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"));
        assertTrue(description.contains("_" + Build.MODEL + "</friendlyName>"));
        assertTrue(description.contains("<UDN>uuid:00000000-0127-0000-0000-000000000002</UDN>"));

        // The DIDL-Lite metadata is XML-escaped because it travels as text inside the SOAP
        // CurrentURIMetaData element.
        String meta = "&lt;DIDL-Lite&gt;&lt;item&gt;&lt;dc:title&gt;Big Buck Bunny&lt;/dc:title&gt;"
                + "&lt;upnp:class&gt;object.item.videoItem&lt;/upnp:class&gt;&lt;/item&gt;&lt;/DIDL-Lite&gt;";
        assertTrue(soap(base, "SetAVTransportURI", "<CurrentURI>" + MOVIE + "</CurrentURI><CurrentURIMetaData>"
                + meta + "</CurrentURIMetaData>").startsWith("200 "));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(MOVIE, started.getStringExtra("url"));
        // The title extra is not plain text, so it is passed through DESCoder's ebotongDecrypto
        // before being compared.
        assertEquals("Big Buck Bunny", DESCoder.getInstance().ebotongDecrypto(started.getStringExtra("title")));

        // An unsupported seek unit returns an HTTP 500 SOAP fault with error code 710; Play
        // returns a fault with code 501.
        String badUnit = soap(base, "Seek", "<Unit>TRACK_NR</Unit><Target>3</Target>");
        assertTrue(badUnit, badUnit.startsWith("500 ") && badUnit.contains("<errorCode>710</errorCode>"));
        String play = soap(base, "Play", "<Speed>1</Speed>");
        assertTrue(play, play.startsWith("500 ") && play.contains("<errorCode>501</errorCode>"));
    }

    @Test
    public void imageItemOpensImageScreenAndEmptyUrlNothing() {
        // An empty CurrentURI is still accepted (true), but no activity is opened.
        assertTrue(dlna.actionControlReceived(action(AVT, "SetAVTransportURI", "CurrentURI", "",
                "CurrentURIMetaData", "")));
        assertNull(shadowOf(app).getNextStartedActivity());

        // The upnp:class under object.item.imageItem chooses ImageActivity, and the dc:title
        // becomes the "name" extra.
        assertTrue(dlna.actionControlReceived(action(AVT, "SetAVTransportURI", "CurrentURI", "http://127.0.0.1:9/a.jpg",
                "CurrentURIMetaData", "<dc:title>Sea</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>")));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1:9/a.jpg", started.getStringExtra("url"));
        assertEquals("Sea", started.getStringExtra("name"));
    }

    @Test
    public void seekBroadcastsSecondsForAbsAndRelTime() {
        // Both targets are turned into whole seconds: 01:02:03.500 gives 3600 + 120 + 3 = 3723,
        // dropping the fraction, and 0:00:30 gives 30.
        assertTrue(dlna.actionControlReceived(action(AVT, "Seek", "Unit", "ABS_TIME", "Target", "01:02:03.500")));
        assertTrue(dlna.actionControlReceived(action(AVT, "Seek", "Unit", "REL_TIME", "Target", "0:00:30")));
        List<Intent> seeks = broadcasts("com.belnelia.video.seek");
        assertEquals(2, seeks.size());
        assertEquals(3723, seeks.get(0).getIntExtra("seekTime", -1));
        assertEquals(30, seeks.get(1).getIntExtra("seekTime", -1));
        assertEquals(app.getPackageName(), seeks.get(0).getPackage());
    }

    @Test
    public void pauseTogglesWithThePlayerAndStopPullsBack() throws Exception {
        castVideo();
        play(60000);
        // Pause toggles. While the player plays it sends one pause broadcast, and after
        // player.pause() the same action sends one resume broadcast.
        assertTrue(dlna.actionControlReceived(action(AVT, "Pause")));
        player.pause();
        assertTrue(dlna.actionControlReceived(action(AVT, "Pause")));
        assertEquals(1, broadcasts("com.belnelia.video.pause").size());
        assertEquals(1, broadcasts("com.belnelia.video.resume").size());

        assertTrue(dlna.actionControlReceived(action(AVT, "Stop")));
        List<Intent> stops = broadcasts("com.belnelia.video.stop");
        assertEquals(1, stops.size());
        assertEquals(app.getPackageName(), stops.get(0).getPackage());
    }

    @Test
    public void volumeIsScaledOntoTheMusicStream() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // DesiredVolume is out of 100 and is scaled to the stream maximum: 50 gives round(max /
        // 2).
        assertTrue(dlna.actionControlReceived(action(MediaRenderer.RENDERING_CONTROL, "SetVolume",
                "InstanceID", "0", "Channel", "Master", "DesiredVolume", "50")));
        assertEquals(Math.round(max / 2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        Action get = action(MediaRenderer.RENDERING_CONTROL, "GetVolume", "InstanceID", "0", "Channel", "Master");
        assertTrue(dlna.actionControlReceived(get));
        // Reading back at the stream maximum reports "100", the same 0–100 scale.
        assertEquals("100", get.getArgumentValue("CurrentVolume"));
    }

    @Test
    public void transportAndPositionInfoFollowThePlayer() throws Exception {
        castVideo();
        Action info = transportInfo();
        // Right after a cast, before playback starts, the state is STOPPED with speed "1".
        assertEquals("STOPPED", info.getArgumentValue("CurrentTransportState"));
        assertEquals("1", info.getArgumentValue("CurrentSpeed"));

        // 3725000 ms is 3725 s, which gives TrackDuration "01:02:05". Seeking to 65000 ms gives
        // RelTime and AbsTime "00:01:05".
        play(3725000);
        player.pause();
        player.seek(65000);
        shadowOf(getMainLooper()).idle();
        info = transportInfo();
        assertEquals("PAUSED_PLAYBACK", info.getArgumentValue("CurrentTransportState"));
        assertEquals("OK", info.getArgumentValue("CurrentTransportStatus"));
        Action position = action(AVT, "GetPositionInfo");
        assertTrue(dlna.actionControlReceived(position));
        assertEquals("01:02:05", position.getArgumentValue("TrackDuration"));
        assertEquals("00:01:05", position.getArgumentValue("RelTime"));
        assertEquals("00:01:05", position.getArgumentValue("AbsTime"));

        player.resume();
        info = transportInfo();
        assertEquals("PLAYING", info.getArgumentValue("CurrentTransportState"));
        assertEquals("OK", info.getArgumentValue("CurrentTransportStatus"));
        assertEquals("1", info.getArgumentValue("CurrentSpeed"));

        // After the player reports an error, GetTransportInfo returns false and sets the status to
        // ERROR_OCCURRED.
        mediaPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        info = action(AVT, "GetTransportInfo");
        assertFalse(dlna.actionControlReceived(info));
        assertEquals("ERROR_OCCURRED", info.getArgumentValue("CurrentTransportStatus"));
    }

    @Test
    public void deviceCapabilitiesAreNetworkPlayOnly() {
        Action caps = action(AVT, "GetDeviceCapabilities");
        assertTrue(dlna.actionControlReceived(caps));
        assertEquals("NETWORK/NOT_IMPLEMENTED/NOT_IMPLEMENTED", caps.getArgumentValue("PlayMedia") + "/"
                + caps.getArgumentValue("RecMedia") + "/" + caps.getArgumentValue("RecQualityModes"));
    }

    @Test
    public void withoutThePlayerServiceNothingIsSentAndStateIsTransitioning() throws Exception {
        castVideo();
        // Disconnects every bound connection, copying the list first, so DlnaManager behaves as if
        // PlayerService went away.
        for (ServiceConnection connection : new ArrayList<>(shadowOf(app).getBoundServiceConnections())) {
            connection.onServiceDisconnected(new ComponentName(app, PlayerService.class));
        }
        // Without the service, Pause fails and sends no broadcast, and the state reads
        // TRANSITIONING.
        assertFalse(dlna.actionControlReceived(action(AVT, "Pause")));
        assertTrue(broadcasts("com.belnelia.video.pause").isEmpty());
        assertTrue(broadcasts("com.belnelia.video.resume").isEmpty());
        assertEquals("TRANSITIONING", transportInfo().getArgumentValue("CurrentTransportState"));
    }

    // ---- helpers ----

    private Action action(String service, String name, String... args) {
        // Fetches the action from the running renderer's service description. InstanceID is always
        // set to "0", and the varargs are name/value pairs that can overwrite it; an odd count
        // throws at args[i + 1].
        Action action = dlna.getMediaRenderer().getService(service).getAction(name);
        action.setArgumentValue("InstanceID", "0");
        for (int i = 0; i < args.length; i += 2) {
            action.setArgumentValue(args[i], args[i + 1]);
        }
        return action;
    }

    private Action transportInfo() {
        Action info = action(AVT, "GetTransportInfo");
        // The return value is ignored; callers read the output arguments that the call filled in.
        dlna.actionControlReceived(info);
        return info;
    }

    /** A video cast, which also binds the player service. */
    private void castVideo() {
        dlna.actionControlReceived(action(AVT, "SetAVTransportURI", "CurrentURI", MOVIE, "CurrentURIMetaData", ""));
        // Idling runs the work the cast posted to the main thread, including the bind. Popping the
        // VideoActivity intent keeps it out of later started-activity checks.
        shadowOf(getMainLooper()).idle();
        shadowOf(app).getNextStartedActivity();
    }

    private void play(int durationMs) {
        // Registers the duration for MOVIE so the shadow player can prepare it. The create
        // listener keeps the shadow of the newest MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MOVIE), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> mediaPlayer = shadow);
        player.start(MOVIE);
        shadowOf(getMainLooper()).idle();
        // Playback only counts as playing once rendering-start info arrives, which the assertion
        // below checks.
        mediaPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertTrue(player.isPlaying());
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found.add(intent);
        }
        return found;
    }

    private static String soap(String base, String action, String args) throws Exception {
        // Posts a SOAP envelope to the AVTransport control path, with InstanceID 0 placed before
        // the given arguments.
        return http(base + "/AVTransport/control", "<?xml version=\"1.0\"?><s:Envelope "
                + "xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + " xmlns:u=\"" + AVT
                + "\"><InstanceID>0</InstanceID>" + args + "</u:" + action + "></s:Body></s:Envelope>");
    }

    /** "<status> <body>" of a GET, or of a POST of the given body. */
    private static String http(String url, String post) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(post.getBytes("UTF-8"));
        }
        int code = conn.getResponseCode();
        // For status 400 and above the body comes from the error stream, so SOAP fault bodies can
        // be read.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // The "\A" delimiter reads the whole stream as one token; an empty body makes next()
        // throw.
        return code + " " + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
