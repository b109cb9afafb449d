package com.belnelia.tvliveremote.update;

import android.app.Application;
import android.content.Intent;

import com.belnelia.stub.StubBackend;
import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.CoreTestApp;
import com.belnelia.tvliveremote.TVLiveActivity;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.webserver.ControlManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class UpdateUrlReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StubBackend backend = BackendTestApp.backend;

    private Intent nextView() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void pushedUpdateUrlIsDownloadedAndInstalledOnNextResume() throws Exception {
        new File(app.getFilesDir(), "hint.lock").createNewFile();
        File apk = new File(UpdatePaths.DOWNLOAD_FILE_PATH, "com.belnelia.tvliveremote.update");
        apk.delete();
        ActivityController<TVLiveActivity> home = Robolectric.buildActivity(TVLiveActivity.class).setup();
        String url = backend.getBaseUrl() + "/update/apk/tvliveremote.apk";

        // The phone's push-update-URL command.
        ControlManager.getInstance().parseData("127.0.0.1", "updateUrl", "url=" + url);
        CoreTestApp.waitFor("stored URL", 5000, () -> url.equals(TVLiveApplication.getUpgradeUrl()));
        assertNull(nextView());

        home.pause().resume();
        assertEquals("", TVLiveApplication.getUpgradeUrl());
        CoreTestApp.waitFor("installer", 10000, () -> apk.length() > 60000 && shadowOf(app).peekNextStartedActivity() != null);
        Intent install = nextView();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertTrue(backend.requests.contains("GET /update/apk/tvliveremote.apk"));
        home.pause();
    }
}
