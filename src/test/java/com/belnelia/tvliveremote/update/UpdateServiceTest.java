/*
 * Robolectric tests of the update flow, driven against the test backend. startHome sets up
 * TVLiveActivity and keeps the UpdateService start intent the activity sent. startService builds
 * the service from that intent once and then only sends further start commands. Each test changes
 * what the backend answers and then checks the request counters, the UpdateDialog and the
 * installer intent. stop clears versionInfoAnswer, destroys the service if one was built and
 * pauses the activity, so the next test starts from a fresh home screen.
 */
package com.belnelia.tvliveremote.update;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belnelia.stub.CoreRoutes;
import com.belnelia.tvliveremote.*;
import com.belnelia.tvliveremote.engine.update.UpdateManager;
import com.belnelia.tvliveremote.view.UpdateDialog;
import com.belnelia.tvliveremote.webserver.ControlManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

import static com.belnelia.tvliveremote.CoreTestApp.count;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class UpdateServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The backend's changeable answers: the tests set apkVersionCode, announcedMd5 and
     * versionInfoAnswer on it before sending a start command.
     */
    private final CoreRoutes.State server = CoreRoutes.of(BackendTestApp.backend);
    /**
     * The path the download must be written to, which the installer intent must point at; it is
     * deleted before each test, so the size checks only see that test's download.
     */
    private final File apk = new File(UpdateManager.DOWNLOAD_PATH, UpdateManager.DOWNLOAD_NAME);
    private ActivityController<TVLiveActivity> home;
    private Intent start;
    private ServiceController<UpdateService> service;

    /** The home screen and the update service it starts. */
    @Before
    public void startHome() throws Exception {
        CoreTestApp.waitForConfig();
        new File(app.getFilesDir(), "hint.lock").createNewFile();
        apk.delete();
        // setup() takes the activity through create, start and resume, so it has already asked for
        // its services by the next line.
        home = Robolectric.buildActivity(TVLiveActivity.class).setup();
        // Takes started services off the queue until one is for UpdateService; if the activity
        // started none, the queue gives null and start.getComponent() fails the test with a
        // NullPointerException.
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(UpdateService.class.getName()));
    }

    /** A start command of the update service, as TVLiveActivity sends one on each resume. */
    private void startService(int id) {
        // The service is created only on the first call; later calls reuse it and only send a new
        // start id, as a repeated resume would.
        if (service == null) {
            service = Robolectric.buildService(UpdateService.class, start).create();
        }
        service.startCommand(0, id);
    }

    @After
    public void stop() {
        server.versionInfoAnswer = null;
        if (service != null) {
            service.destroy();
        }
        home.pause();
    }

    /**
     * Only the most recent dialog is checked, so an UpdateDialog with a later dialog shown over it
     * counts as not shown.
     */
    private boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof UpdateDialog && dialog.isShowing();
    }

    private String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndOffered() throws Exception {
        // The request counts add up over the whole app run, so each test takes its own baseline
        // before acting.
        final int configs = count("/update/getversioninfo?");
        startService(1);
        CoreTestApp.waitFor("update dialog", 20000, this::dialogShown);
        // A further config query after the dialog shows means the query timer keeps running once
        // an update has been offered.
        CoreTestApp.waitFor("interval query", 10000, () -> count("/update/getversioninfo?") > configs);
        assertTrue(count("application=3_com.belnelia.tvliveremote_2017121101&mac=&channelId=belnelia") > 0);
        assertEquals("新版本：V1.2.11", text(R.id.update_version));
        assertEquals("修复已知问题，提升投屏稳定性", text(R.id.update_detail));
        assertEquals("可选更新", text(R.id.update_type));
        // Clicking install must start an activity of the package-archive type on the downloaded
        // file and close the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.update_install).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        assertFalse(dialogShown());
    }

    @Test
    public void noDialogWithoutNewerVersionBadMd5OrServerError() throws Exception {
        final int queries = count("/update/versionupdate");
        final int downloads = count("/update/apk/");
        // Round 1 offers the same version code that test one's query reported, so only a version
        // query is expected and no download.
        server.apkVersionCode = 2017121101;
        startService(1);
        CoreTestApp.waitFor("version query", 10000, () -> count("/update/versionupdate") == queries + 1);
        // Round 2 offers a newer version with an announced MD5 that the downloaded file does not
        // match: it is downloaded once but must not be offered.
        server.apkVersionCode = 2017121201;
        server.announcedMd5 = "0123456789abcdef0123456789abcdef";
        startService(2);
        CoreTestApp.waitFor("download", 10000, () -> count("/update/apk/") == downloads + 1 && apk.length() > 60000);
        // the finished download is answered on the main looper; its install check then runs before the restart
        Thread.sleep(1000);
        // Runs the queued download answer, and with it the install check, before round 3 begins.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        BackendTestApp.backend.failWith = 500;
        startService(3);
        // Each start command makes one version query, so three rounds add up to queries + 3, the
        // last of them answered with an HTTP 500 error.
        CoreTestApp.waitFor("failed query", 10000, () -> count("/update/versionupdate") == queries + 3);
        Thread.sleep(500);
        CoreTestApp.waitFor("idle", 1000, () -> true);
        assertFalse(dialogShown());
        // Exactly one download in the whole run: neither the first round nor the failed round
        // fetched the APK.
        assertEquals(downloads + 1, count("/update/apk/"));
    }

    @Test
    public void configAnswerThatIsNoConfigKeepsTheConfigTimer() throws Exception {
        // An HTML page in place of a config, so the service gets an answer it cannot use as one.
        server.versionInfoAnswer = "<html>busy</html>";
        final int configs = count("/update/getversioninfo?");
        startService(1);
        CoreTestApp.waitFor("config query", 10000, () -> count("/update/getversioninfo?") > configs);
        // the answer comes on the main looper; time then runs on by a minute per look
        CoreTestApp.waitFor("next config query", 10000, () -> {
            // Each poll moves the main looper on by 60 s, so a timer that is still set fires
            // within a few polls, while a timer that was dropped never brings the count past
            // configs + 1.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            return count("/update/getversioninfo?") > configs + 1;
        });
    }

    @Test
    public void pushedUpdateUrlIsInstalledOnNextResume() throws Exception {
        final String url = BackendTestApp.backend.getBaseUrl() + "/update/apk/tvliveremote.apk";
        // The phone's push-update-URL command.
        ControlManager.getInstance().parseData("127.0.0.1", "updateUrl", "url=" + url);
        CoreTestApp.waitFor("stored URL", 5000, () -> url.equals(TVLiveApplication.getUpgradeUrl()));
        // Pause then resume is the path that must pick up the stored URL and install it.
        home.pause().resume();
        CoreTestApp.waitFor("installer", 10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The same size bound as the download test, showing that the APK file was written to the
        // expected path.
        assertTrue(apk.length() > 60000);
    }
}
