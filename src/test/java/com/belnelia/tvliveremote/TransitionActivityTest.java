package com.belnelia.tvliveremote;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.belnelia.tvliveremote.utils.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class TransitionActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The launcher intent of the manifest, as a TV launcher sends it. */
    private Intent launcherIntent() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        assertEquals(TransitionActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String nextStarted() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withoutAdOpensHomeAtOnce() {
        new File(StoragePaths.adDir, "com_belnelia_ad.png").delete();
        ActivityController<TransitionActivity> c = Robolectric.buildActivity(TransitionActivity.class, launcherIntent()).setup();
        assertEquals(TVLiveActivity.class.getName(), nextStarted());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void showsSavedAdForFiveSecondsSwallowingKeys() throws Exception {
        File ad = new File(StoragePaths.adDir, "com_belnelia_ad.png");
        ad.delete();
        // The ad the app saved from the backend's queryType 222 answer.
        TVLiveApplication.requestAdInfo(BackendTestApp.backend.getBaseUrl() + "/epg");
        CoreTestApp.waitFor("the saved ad", 10000, ad::exists);
        assertTrue(BackendTestApp.backend.requests.toString().contains("/epg/getRecommendPoster?queryType=222"));

        ActivityController<TransitionActivity> c = Robolectric.buildActivity(TransitionActivity.class, launcherIntent()).setup();
        View adView = c.get().findViewById(R.id.transition_ad);
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertNotNull(adView.getBackground());
        assertTrue(c.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(c.get().isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(nextStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(TVLiveActivity.class.getName(), nextStarted());
        ad.delete();
    }
}
