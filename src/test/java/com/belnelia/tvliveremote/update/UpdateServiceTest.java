package com.belnelia.tvliveremote.update;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.belnelia.stub.CoreRoutes;
import com.belnelia.stub.StubBackend;
import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.CoreTestApp;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveActivity;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.engine.update.UpdateManager;
import com.belnelia.tvliveremote.utils.MD5Util;
import com.belnelia.tvliveremote.view.UpdateDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final StubBackend backend = BackendTestApp.backend;
    private final File apk = new File(UpdateManager.DOWNLOAD_PATH, UpdateManager.DOWNLOAD_NAME);
    private ActivityController<TVLiveActivity> home;
    private ServiceController<UpdateService> service;

    /** The home screen as the app shows it, and the update service it starts. */
    @Before
    public void startHome() throws Exception {
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getUpdateUrl().isEmpty());
        new File(app.getFilesDir(), "hint.lock").createNewFile();
        apk.delete();
        home = Robolectric.buildActivity(TVLiveActivity.class).setup();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !UpdateService.class.getName().equals(started.getComponent().getClassName())) {
            // other services of the start
        }
        service = Robolectric.buildService(UpdateService.class, started).create();
    }

    @After
    public void stop() {
        service.destroy();
        home.pause();
    }

    /** Requests of the path so far in this JVM. */
    private int count(String path) {
        int n = 0;
        for (String r : backend.requests.toArray(new String[0])) {
            n += r.contains(path) ? 1 : 0;
        }
        return n;
    }

    private boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof UpdateDialog && dialog.isShowing();
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
        int configs = count("/update/getversioninfo?");
        service.startCommand(0, 1);
        CoreTestApp.waitFor("update dialog", 20000, this::dialogShown);
        assertTrue(backend.requests.toString().contains("/update/versionupdate?version=3&terminaltype=1&system=0"
                + "&application=3_com.belnelia.tvliveremote_2017121101&mac=&channelId=belnelia"));
        assertTrue(backend.requests.toString(), count("/update/getversioninfo?") > configs);
        assertEquals(CoreRoutes.md5(CoreRoutes.apk(CoreRoutes.of(backend).apkVersionCode, CoreRoutes.data())),
                MD5Util.getFileMD5String(apk));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("新版本：V1.2.11", ((TextView) dialog.findViewById(R.id.update_version)).getText().toString());
        assertEquals("修复已知问题，提升投屏稳定性", ((TextView) dialog.findViewById(R.id.update_detail)).getText().toString());
        assertEquals("可选更新", ((TextView) dialog.findViewById(R.id.update_type)).getText().toString());
        dialog.findViewById(R.id.update_install).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void noDialogWithoutNewerVersionBadMd5OrServerError() throws Exception {
        CoreRoutes.State state = CoreRoutes.of(backend);
        final int queries = count("/update/versionupdate");
        final int downloads = count("/update/apk/");
        state.apkVersionCode = 2017121101;
        service.startCommand(0, 1);
        CoreTestApp.waitFor("version query", 10000, () -> count("/update/versionupdate") == queries + 1);
        Thread.sleep(500);
        CoreTestApp.waitFor("idle", 1000, () -> true);
        assertEquals(downloads, count("/update/apk/"));

        state.apkVersionCode = 2017121201;
        state.announcedMd5 = "0123456789abcdef0123456789abcdef";
        service.startCommand(0, 2);
        CoreTestApp.waitFor("download", 10000, () -> count("/update/apk/") == downloads + 1 && apk.length() > 60000);
        Thread.sleep(1000);
        CoreTestApp.waitFor("idle", 1000, () -> true);

        backend.failWith = 500;
        service.startCommand(0, 3);
        CoreTestApp.waitFor("failed query", 10000, () -> count("/update/versionupdate") == queries + 3);
        Thread.sleep(500);
        CoreTestApp.waitFor("idle", 1000, () -> true);
        assertFalse(dialogShown());
        assertEquals(downloads + 1, count("/update/apk/"));
    }
}
