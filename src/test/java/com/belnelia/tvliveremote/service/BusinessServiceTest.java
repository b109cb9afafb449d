/*
 * Tests BusinessService as driven by start intents. Method 4097 downloads a package, opens the
 * installer and reports each step to the phone over a socket; method 4098 asks for uninstall; an
 * intent without extras builds the float window that shows download progress. The phone is a local
 * ServerSocket whose port is stored as server_port in the "data" preferences. readCallback accepts
 * one connection and returns all bytes sent on it, and FutureTasks on their own threads collect
 * callbacks while the service runs.
 */
package com.belnelia.tvliveremote.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.view.RoundProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.nio.file.attribute.PosixFilePermission;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static com.belnelia.tvliveremote.BackendTestApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * BusinessService's play tasks (over WebServerCommands and AppManager) and its float window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class BusinessServiceTest {

    /**
     * Used in the extras, the expected callback JSON and the expected APK file name.
     */
    private static final String GAME = "com.belnelia.demo.game";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startTaskDownloadsInstallsAndCallsBackStopTaskUninstalls() throws Exception {
        try (ServerSocket phone = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // The reader runs on its own thread before the service starts, so the callback
            // connection is accepted as soon as it is made.
            FutureTask<String> failed = new FutureTask<>(() -> readCallback(phone));
            new Thread(failed).start();
            // commit() writes synchronously, so the port is stored before the service reads it.
            app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putInt("server_port", phone.getLocalPort()).commit();
            Intent start = new Intent(app, BusinessService.class);
            start.putExtra("BusinessConstant.METHOD", 4097);
            start.putExtra("BusinessConstant.CLIENTIP", "127.0.0.1");
            start.putExtra("BusinessConstant.URL", "");
            start.putExtra("BusinessConstant.PACKAGENAME", GAME);
            start.putExtra("BusinessConstant.APPNAME", "game");
            // a task without an address fails and leaves the queue, so the package can be asked for again
            Robolectric.buildService(BusinessService.class, start).create().startCommand(0, 1);
            // With an empty URL the only callback must be downloadFailed with status false.
            waitFor(failed::isDone);
            assertEquals("{\"action\":\"downloadFailed.callback\",\"packageName\":\"" + GAME + "\",\"status\":false}", failed.get());
            // Two accepts in sequence: each callback arrives on its own connection, and their
            // texts are concatenated in arrival order.
            FutureTask<String> callbacks = new FutureTask<>(() -> readCallback(phone) + readCallback(phone));
            new Thread(callbacks).start();
            // The same intent now carries the backend's APK URL, and a second service instance
            // runs it.
            start.putExtra("BusinessConstant.URL", BackendTestApp.backend.getBaseUrl() + "/apk/" + GAME + ".apk");
            Robolectric.buildService(BusinessService.class, start).create().startCommand(0, 2);
            // The installer is the next started activity, typed as an APK and pointing at a file
            // named after the package.
            Intent installer = waitFor(() -> shadowOf(app).getNextStartedActivity());
            assertEquals("application/vnd.android.package-archive", installer.getType());
            assertTrue(installer.getData().getPath().endsWith("/" + GAME + ".apk"));
            // only the owner may write the package that the installer opens
            assertFalse(Files.getPosixFilePermissions(Paths.get(installer.getData().getPath())).contains(PosixFilePermission.OTHERS_WRITE));
            // The download and install callbacks must arrive in that order within 20 s, each with
            // status false.
            assertEquals("{\"action\":\"startDownload.callback\",\"packageName\":\"" + GAME + "\",\"status\":false}"
                    + "{\"action\":\"startInstall.callback\",\"packageName\":\"" + GAME + "\",\"status\":false}",
                    callbacks.get(20, TimeUnit.SECONDS));
        }

        // Method 4098 with the same package must start ACTION_DELETE for package:GAME.
        Intent stop = new Intent(app, BusinessService.class);
        stop.putExtra("BusinessConstant.METHOD", 4098);
        stop.putExtra("BusinessConstant.PACKAGENAME", GAME);
        Robolectric.buildService(BusinessService.class, stop).create().startCommand(0, 2);
        Intent delete = waitFor(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + GAME, delete.getDataString());
    }

    @Test
    public void otherIntentBuildsTheFloatWindowThatShowsTheDownload() throws Exception {
        // An intent without extras builds the float window; the most recently added window-manager
        // view is taken as that window.
        Robolectric.buildService(BusinessService.class, new Intent(app, BusinessService.class)).create().startCommand(0, 1);
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View window = waitFor(() -> {
            List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
            return views.isEmpty() ? null : views.get(views.size() - 1);
        });
        // The window stays hidden until a download starts.
        assertEquals(View.GONE, window.getVisibility());
        // The static calls post UI updates, and idling runs them so the window shows the title,
        // the downloading message and progress 42.
        BusinessService.startDownload("播放器");
        BusinessService.updateFloatProgress(42);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals("播放器", ((TextView) window.findViewById(R.id.float_title)).getText().toString());
        assertEquals("正在下载", ((TextView) window.findViewById(R.id.float_message)).getText().toString());
        assertEquals(42, ((RoundProgressView) window.findViewById(R.id.float_progress)).getProgress());
    }

    /**
     * Waits up to 20 s for one connection, or accept throws SocketTimeoutException and the
     * FutureTask fails. It reads until the peer closes the stream, when read returns -1, and
     * decodes the bytes as UTF-8.
     */
    private static String readCallback(ServerSocket phone) throws Exception {
        phone.setSoTimeout(20000);
        try (Socket socket = phone.accept()) {
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

}
