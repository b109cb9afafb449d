package com.belnelia.tvliveremote;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.belnelia.stub.AgentRoutes;
import com.belnelia.stub.CoreRoutes;
import com.belnelia.stub.StubBackend;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class TVLiveApplicationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StubBackend backend = BackendTestApp.backend;
    private final String base = backend.getBaseUrl();

    private SharedPreferences prefs() {
        return app.getSharedPreferences("data", Context.MODE_PRIVATE);
    }

    @Test
    public void startTakesServerConfigAndStartsServices() throws Exception {
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getEpgUrl().isEmpty());
        assertTrue(backend.requests.contains("GET /iepg/getPram?version=V001&PramName=serverConfig"));
        assertEquals(base + "/app/download", TVLiveApplication.getQrCodeUrl());
        assertEquals(base + "/update", TVLiveApplication.getUpdateUrl());
        assertEquals(base + "/epg", TVLiveApplication.getEpgUrl());
        assertEquals(base + "/app/", TVLiveApplication.getAppUrl());
        assertEquals(base + "/ums", prefs().getString("ums_url", null));
        assertEquals(base + "/fuc", prefs().getString("fuc_url", null));
        assertEquals(base + "/mes", prefs().getString("mes_url", null));
        assertEquals(base + "/ynm", prefs().getString("ynm_url", null));
        assertEquals(base + "/epg", prefs().getString("iepg_url", null));
        assertEquals(AgentRoutes.xmppDomain(backend), prefs().getString("xmpp_domain", null));
        assertEquals(AgentRoutes.xmppUrl(backend), prefs().getString("xmpp_url", null));

        Set<String> started = new HashSet<>();
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            started.add(service.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.contains("com.belnelia.tvliveremote.dlna.DlnaService"));
        assertTrue(started.toString(), started.contains("com.belnelia.tvliveremote.mplayer.PlayerService"));
        assertTrue(started.toString(), started.contains("com.belnelia.nmagent.AgentService"));
        CoreTestApp.waitFor("image loader", 5000, () -> ImageLoader.getInstance().isInited());

        // The lifecycle tracker follows the app's screens.
        Robolectric.buildActivity(QRCodeActivity.class).setup();
        assertTrue(ActivityLifecycleTracker.activityShown);
    }

    @Test
    public void failingOrEmptyConfigIsAskedForAgain() throws Exception {
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getEpgUrl().isEmpty());
        // As when the start's request fails: nothing known, nothing asked yet.
        TVLiveApplication.qrCodeUrl = "";
        TVLiveApplication.epgUrl = "";
        TVLiveApplication.iepgRequested = false;

        backend.failWith = 500;
        TVLiveApplication.getQrCodeUrl();
        CoreTestApp.waitFor("failed config request", 10000, () -> !TVLiveApplication.iepgRequested);
        assertEquals("", TVLiveApplication.getEpgUrl());

        backend.failWith = 0;
        CoreRoutes.of(backend).configUnavailable = true;
        TVLiveApplication.getQrCodeUrl();
        CoreTestApp.waitFor("empty config answer", 10000, () -> !TVLiveApplication.iepgRequested);
        assertEquals("", TVLiveApplication.getEpgUrl());

        CoreRoutes.of(backend).configUnavailable = false;
        TVLiveApplication.getQrCodeUrl();
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getQrCodeUrl().isEmpty());
        assertEquals(base + "/epg", TVLiveApplication.getEpgUrl());
    }

    @Test
    public void yahaChannelReadsAuthFile() throws Exception {
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getEpgUrl().isEmpty());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("UMENG_CHANNEL", "yaha");
        File auth = new File("/tmp/com.zalmevia.cibn/auth.json");
        auth.getParentFile().mkdirs();
        try {
            write(auth, "{\"ret\":\"0\",\"datas\":{\"paramInfoList\":["
                    + "{\"pramKey\":\"belnelia_app_downpage\",\"pramValue\":\"http://127.0.0.1:1/yaha/page\"},"
                    + "{\"pramKey\":\"EPG_URL\",\"pramValue\":\"http://127.0.0.1:1/yaha/epg\"},"
                    + "{\"pramKey\":\"UMS_URL\",\"pramValue\":\"http://127.0.0.1:1/yaha/ums\"}]}}");
            TVLiveApplication.qrCodeUrl = "";
            int asked = backend.requests.size();
            assertEquals("http://127.0.0.1:1/yaha/page", TVLiveApplication.getQrCodeUrl());
            assertEquals("http://127.0.0.1:1/yaha/epg", TVLiveApplication.getEpgUrl());
            assertEquals("http://127.0.0.1:1/yaha/ums", prefs().getString("ums_url", null));

            // A file that is no config, or one without entries, leaves the addresses unset.
            TVLiveApplication.qrCodeUrl = "";
            write(auth, "not json {");
            assertEquals("", TVLiveApplication.getQrCodeUrl());
            write(auth, "{\"ret\":\"0\",\"datas\":{}}");
            assertEquals("", TVLiveApplication.getQrCodeUrl());
            assertFalse(backend.requests.subList(asked, backend.requests.size()).toString().contains("/iepg/"));
        } finally {
            auth.delete();
        }
    }

    private static void write(File file, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
