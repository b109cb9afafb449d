/*
 * Robolectric tests of the launcher screen and of application start-up against the stub backend.
 * TransitionActivity finishes at once and opens TVLiveActivity when no ad image is saved. When an
 * ad is saved, it shows the ad, consumes keys, and opens home only once five seconds of
 * main-looper time have passed. Start-up stores the server configuration in TVLiveApplication
 * fields and in the "data" preferences, starts the app's services and asks for the configuration
 * again after a failure or an empty answer. TVLiveApplication's static fields and the backend stub
 * are shared by every test, so tests that change them reset them first.
 */
package com.belnelia.tvliveremote;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.view.*;

import com.belnelia.stub.*;
import com.belnelia.tvliveremote.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class TransitionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The ad file is deleted at the start of each ad test, so an image left by another test cannot
     * change which path the activity takes.
     */
    private final File ad = new File(StoragePaths.adDir, "com_belnelia_ad.png");
    /**
     * This is the toString of a one-element list holding the home activity's class name, which is
     * how CoreTestApp.started() prints when exactly that one activity was opened.
     */
    private final String home = "[" + TVLiveActivity.class.getName() + "]";

    /** The start screen from the manifest's launcher intent. */
    private ActivityController<TransitionActivity> launch() {
        // Resolving the launch intent from the package manager makes the test open the activity
        // that the manifest names as the launcher entry.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(TransitionActivity.class, intent).setup();
    }

    @Test
    public void withoutAdOpensHomeAtOnce() {
        ad.delete();
        // isFinishing is already true right after setup(), so the activity closed itself during
        // create/start/resume without waiting.
        assertTrue(launch().get().isFinishing());
        assertEquals(home, CoreTestApp.started().toString());
    }

    @Test
    public void showsSavedAdForFiveSecondsSwallowingKeys() throws Exception {
        ad.delete();
        // The ad download runs asynchronously, so the test polls for up to 10 s until the file
        // appears before launching.
        TVLiveApplication.requestAdInfo(BackendTestApp.backend.getBaseUrl() + "/epg");
        CoreTestApp.waitFor("the saved ad", 10000, ad::exists);
        ActivityController<TransitionActivity> c = launch();
        assertNotNull(c.get().findViewById(R.id.transition_ad).getBackground());
        // A true return means the activity consumed BACK instead of closing early.
        assertTrue(c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // At 4900 ms of paused looper time nothing has been started; the next 200 ms cross the
        // 5000 ms mark and home opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(CoreTestApp.started().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(home, CoreTestApp.started().toString());
        ad.delete();
    }

    private final StubBackend backend = BackendTestApp.backend;
    private final String base = backend.getBaseUrl();

    @Test
    public void startTakesServerConfigAndStartsServices() throws Exception {
        // Blocks until the start-up configuration request has been answered, so the getters below
        // read values from the server.
        CoreTestApp.waitForConfig();
        assertEquals(base + "/app/download", TVLiveApplication.getQrCodeUrl());
        assertEquals(base + "/epg", TVLiveApplication.getEpgUrl());
        assertEquals(base + "/app/", TVLiveApplication.getAppUrl());
        SharedPreferences prefs = app.getSharedPreferences("data", Context.MODE_PRIVATE);
        // Each key is stored under key + "_url"; for example "ums" is stored as "ums_url" with the
        // value base + "/ums".
        for (String key : new String[]{"ums", "fuc", "mes", "ynm"}) {
            assertEquals(base + "/" + key, prefs.getString(key + "_url", null));
        }
        assertEquals(base + "/epg", prefs.getString("iepg_url", null));
        assertEquals(AgentRoutes.xmppUrl(backend), prefs.getString("xmpp_url", null));
        assertEquals(AgentRoutes.xmppDomain(backend), prefs.getString("xmpp_domain", null));
        Set<String> started = new HashSet<>();
        Intent service;
        // Drains the queue of started-service intents. Services in the app's package show up by
        // their short name with a leading dot, while the agent service from another package keeps
        // its full name.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            started.add(service.getComponent().getShortClassName());
        }
        // containsAll is used rather than equality, so other services started at the same time do
        // not fail the test.
        assertTrue(started.toString(), started.containsAll(Arrays.asList(".dlna.DlnaService",
                ".mplayer.PlayerService", "com.belnelia.nmagent.AgentService")));
        CoreTestApp.waitFor("image loader", 5000,
                () -> com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
        Robolectric.buildActivity(QRCodeActivity.class).setup();
        // Building any activity after start-up sets the tracker's flag, which shows that activity
        // lifecycle callbacks are registered.
        assertTrue(ActivityLifecycleTracker.activityShown);
    }

    @Test
    public void failingOrEmptyConfigIsAskedForAgain() throws Exception {
        CoreTestApp.waitForConfig();
        // Emptying the cached URLs makes the next getQrCodeUrl call send a new request. Clearing
        // iepgRequested lets the waits below detect when that request has finished.
        TVLiveApplication.qrCodeUrl = TVLiveApplication.epgUrl = "";
        TVLiveApplication.iepgRequested = false;
        // The stub answers 500 until failWith is set back to 0.
        backend.failWith = 500;
        TVLiveApplication.getQrCodeUrl();
        CoreTestApp.waitFor("failed request", 10000, () -> !TVLiveApplication.iepgRequested);
        backend.failWith = 0;
        // With the configuration route unavailable, the request succeeds but yields no URLs, and
        // getEpgUrl stays "".
        CoreRoutes.of(backend).configUnavailable = true;
        TVLiveApplication.getQrCodeUrl();
        CoreTestApp.waitFor("empty answer", 10000, () -> !TVLiveApplication.iepgRequested);
        assertEquals("", TVLiveApplication.getEpgUrl());
        CoreRoutes.of(backend).configUnavailable = false;
        // Each poll calls getQrCodeUrl again, which asks again while the URL is empty, until the
        // restored route answers.
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getQrCodeUrl().isEmpty());
        assertEquals(base + "/epg", TVLiveApplication.getEpgUrl());
    }
}
