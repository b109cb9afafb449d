package com.belnelia.tvliveremote;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import com.belnelia.eventinjector.InputEventUtils;
import com.belnelia.remotesystemplugin.RemoteSystemService;
import com.belnelia.stub.WebserverRoutes;
import com.belnelia.tvliveremote.view.RoundProgressBar;
import com.belnelia.tvliveremote.webserver.ControlManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;

import static org.junit.Assert.*;
import static com.belnelia.tvliveremote.BackendTestApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's commands and callbacks as TVLiveService joins TVServer and ControlManager: real HTTP to the
 * device address 127.0.0.2:10079 from the phone 127.0.0.1, whose callback port is a local server socket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class TVLiveServiceTest {

    /**
     * Requests are bound to this source address, so the server records the phone as a client at
     * 127.0.0.1.
     */
    private static final String PHONE = "127.0.0.1";
    private static final String GAME = "com.belnelia.demo.game";
    private static final String PLAYER = "com.belnelia.demo.player";
    private static final String SETTINGS = "com.belnelia.demo.settings";

    /**
     * Runs the callback accept loop and every HTTP request, so no socket call blocks the test
     * thread.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Copy-on-write because the accept thread appends while the test thread streams over the list.
     */
    private final List<JsonObject> callbacks = new CopyOnWriteArrayList<>();
    private Application app;
    private ShadowPackageManager packages;
    private ServerSocket phone;
    private ServiceController<TVLiveService> service;
    /**
     * HTTP status of the most recent fetch().
     */
    private int status;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // ControlManager is a singleton: each test gets one on its own application.
        Field instance = ControlManager.class.getDeclaredField("mControlManager");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static client list and recorders are cleared so a test never sees another test's
        // clients, key events or plugin messages.
        ControlManager.mClientIPList.clear();
        InputEventUtils.deviceAvailable = true;
        InputEventUtils.EVENTS.clear();
        RemoteSystemService.MESSAGES.clear();

        ComponentName plugin = new ComponentName("com.belnelia.remotesystemplugin", RemoteSystemService.class.getName());
        packages.addServiceIfNotPresent(plugin);
        packages.addIntentFilterForService(plugin, new IntentFilter(RemoteSystemService.ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(plugin, new RemoteSystemService().onBind(null));
        // GAME is a user app at versionCode 12; SETTINGS is a system app at versionCode 1.
        install(GAME, 12, false);
        install(SETTINGS, 1, true);

        phone = new ServerSocket(0, 50, InetAddress.getByName(PHONE));
        executor.submit(() -> {
            while (!phone.isClosed()) {
                // One callback per connection: the body is read until the server closes it and is
                // parsed as JSON with no HTTP framing, so a non-JSON body throws out of the loop.
                try (Socket socket = phone.accept()) {
                    callbacks.add(JsonParser.parseString(new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8)).getAsJsonObject());
                } catch (IOException e) {
                    // closed
                }
            }
        });
        service = Robolectric.buildService(TVLiveService.class).create();
        // Tells the server where to send callbacks; the "ret":"0" answer also shows that the
        // server is up.
        assertEquals("{\"ret\":\"0\"}", get("serverPort?port=" + phone.getLocalPort()));
    }

    @After
    public void tearDown() throws Exception {
        service.destroy();
        phone.close();
        executor.shutdownNow();
    }

    @Test
    public void aStickyRestartSetsUpOnlyOnce() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int shown = windows.getViews().size();
        // A null intent is what a sticky restart delivers; the window count must not grow, so no
        // second overlay is added.
        service.get().onStartCommand(null, 0, 1);
        assertEquals(shown, windows.getViews().size());
    }

    @Test
    public void appListGivesAllUserAndSystemAppsWithIconsOnThisServer() throws Exception {
        // The list may lag behind the installs, so the request is repeated until both packages
        // appear.
        String all = waitFor(() -> {
            String answer = get("appList");
            return answer.contains(GAME) && answer.contains(SETTINGS) ? answer : null;
        });
        JsonObject list = JsonParser.parseString(all).getAsJsonObject();
        assertEquals("0", list.get("ret").getAsString());
        JsonObject game = null;
        // The last matching entry wins; if GAME is absent, game stays null and the next assertion
        // throws.
        for (JsonElement e : list.getAsJsonArray("appInfoData")) {
            game = GAME.equals(e.getAsJsonObject().get("appFilePackage").getAsString()) ? e.getAsJsonObject() : game;
        }
        // Icon addresses point at this server's appIcon.action, with the package as a query
        // parameter.
        assertEquals("http://127.0.0.2:10079/appIcon.action?packageName=" + GAME, game.get("iconUrl").getAsString());
        assertEquals(12, game.get("versionCode").getAsInt());
        // appType=0 lists only system apps and appType=1 only user apps, split by the FLAG_SYSTEM
        // set in install().
        String system = get("appList?appType=0");
        assertTrue(system.contains(SETTINGS) && !system.contains(GAME));
        String user = get("appList?appType=1");
        assertTrue(user.contains(GAME) && !user.contains(SETTINGS));

        byte[] icon = fetch("appIcon.action?packageName=" + app.getPackageName());
        assertEquals(200, status);
        // The first four bytes of any PNG: 0x89 followed by "PNG".
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(icon, 4));
        fetch("appIcon.action?packageName=com.belnelia.none");
        assertEquals(404, status);
        assertTrue(ControlManager.getInstance().getClientAddr().contains(PHONE));
    }

    @Test
    public void startAppLaunchesItAndCallsBackAndFailsForAnUnknownPackage() throws Exception {
        // The launch answers at once with status true and also reports the result through
        // startapp.callback.
        assertEquals("{\"ret\":\"0\",\"status\":\"true\"}", get("startApp?packageName=" + GAME + "&appName=%E6%B8%B8%E6%88%8F"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GAME, started.getComponent().getPackageName());
        assertTrue(callback("startapp.callback", GAME).get("status").getAsBoolean());

        assertEquals("{\"ret\":\"0\",\"status\":\"false\"}", get("startApp?packageName=com.belnelia.none"));
        assertFalse(callback("startapp.callback", "com.belnelia.none").get("status").getAsBoolean());
    }

    @Test
    public void installDownloadsWithProgressOpensTheInstallerAndCallsBackWhenAdded() throws Exception {
        // The download URL and icon URL are sent Base64-encoded with NO_WRAP, so no line break
        // enters the query.
        assertEquals("{\"ret\":\"0\"}", get("installApp?packageName=" + PLAYER + "&url=" + b64(apkUrl(PLAYER))
                + "&appName=%E6%92%AD%E6%94%BE%E5%99%A8&versionCode=3&iconUrl=" + b64("http://127.0.0.1/icon.png")));
        callback("startDownload.callback", PLAYER);
        callback("startInstall.callback", PLAYER);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        // The served file must match, byte for byte, what the backend route builds for PLAYER from
        // its data entry.
        byte[] served = WebserverRoutes.apk(PLAYER, WebserverRoutes.data().getProperty(PLAYER).split(","));
        assertArrayEquals(served, fetch("appFile.action?packageName=" + PLAYER));
        assertEquals("{\"ret\":\"0\",\"progress\":\"100.0\"}", get("downloadProgress?packageName=" + PLAYER));
        assertEquals(99, RoundProgressBar.getInstance().getProgress());

        // The download only opens the installer; installing the package and sending PACKAGE_ADDED
        // completes it, gives install.callback, and deletes the downloaded file.
        install(PLAYER, 3, false);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLAYER)));
        assertTrue(callback("install.callback", PLAYER).get("status").getAsBoolean());
        assertFalse(apk.exists());
    }

    @Test
    public void failedDownloadCallsBackAndReportsProgressMinusOne() throws Exception {
        // A package with no download yet gets an empty body; after a failed one it reports -1.0.
        assertEquals("", get("downloadProgress?packageName=com.belnelia.none"));
        get("installApp?packageName=com.belnelia.none&url=" + b64(apkUrl("com.belnelia.none")) + "&appName=x&versionCode=1");
        callback("downloadFailed.callback", "com.belnelia.none");
        assertEquals("{\"ret\":\"0\",\"progress\":\"-1.0\"}", get("downloadProgress?packageName=com.belnelia.none"));
    }

    @Test
    public void removedPackageCallsBackUnlessItIsBeingUpdated() throws Exception {
        get("installApp?packageName=" + GAME + "&url=" + b64(apkUrl(GAME)) + "&appName=game&versionCode=13");
        callback("startInstall.callback", GAME);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + GAME)));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SETTINGS)));
        // Waiting for SETTINGS' callback, sent after GAME's broadcast, gives GAME's removal time
        // to have called back if it were going to.
        assertTrue(callback("uninstall.callback", SETTINGS).get("status").getAsBoolean());
        for (JsonObject c : callbacks) {
            assertFalse(c.toString(), "uninstall.callback".equals(c.get("action").getAsString()) && GAME.equals(c.get("packageName").getAsString()));
        }
    }

    @Test
    public void uninstallOpensTheSystemDialog() throws Exception {
        assertEquals("{\"ret\":\"0\"}", get("uninstallApp?packageName=" + GAME));
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + GAME, delete.getDataString());
    }

    @Test
    public void keyGoesToTheInjectorElseToThePlugin() throws Exception {
        // While the injector is available a key becomes a down and an up event there; once it is
        // not, the key goes to the plugin as a message.
        assertEquals("{\"ret\":\"0\"}", get("keyEvent?keyCode=19&deviceType=phone"));
        assertEquals(Arrays.asList("103:down", "103:up"), InputEventUtils.EVENTS);
        InputEventUtils.deviceAvailable = false;
        get("keyEvent?keyCode=4&deviceType=phone");
        assertEquals(Arrays.asList("2081,4,0,"), RemoteSystemService.MESSAGES);
    }

    @Test
    public void playRunsTheCommandOfAnInstalledApp() throws Exception {
        // The command is ';'-separated key=value pairs: the intent type, action, data and
        // component, then S. for string extras and I. for int extras.
        String cmd = "intent=Activity;action=android.intent.action.VIEW;data=http://127.0.0.1/v.m3u8;"
                + "component=" + GAME + ".PlayActivity;S.title=news;I.episode=2";
        // The play commands answer with an empty body and act by starting the built intent.
        assertEquals("", get("playVod?packageName=" + GAME + "&cmd=" + b64(cmd) + "&appName=game"));
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(GAME, GAME + ".PlayActivity"), play.getComponent());
        assertEquals("http://127.0.0.1/v.m3u8", play.getDataString());
        assertEquals("news", play.getStringExtra("title"));
        assertEquals(2, play.getIntExtra("episode", 0));
    }

    @Test
    public void playInstallsAMissingAppThenPlaysWhenItIsAdded() throws Exception {
        // PLAYER is not installed, so the server first installs it and only sends the PLAY
        // broadcast once PACKAGE_ADDED arrives.
        String cmd = "intent=Broadcast;action=" + PLAYER + ".PLAY;S.url=http://127.0.0.1/live";
        get("playLive?packageName=" + PLAYER + "&cmd=" + b64(cmd) + "&url=" + b64(apkUrl(PLAYER)) + "&appName=player");
        callback("startInstall.callback", PLAYER);
        install(PLAYER, 3, false);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PLAYER)));
        // The broadcast is sent after the package-added handling, so the test polls for it rather
        // than reading it at once.
        Intent play = waitFor(() -> shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> (PLAYER + ".PLAY").equals(i.getAction())).findFirst().orElse(null));
        assertEquals("http://127.0.0.1/live", play.getStringExtra("url"));
    }

    @Test
    public void smallCommandsAnswerAndUnknownOnesAnswerNothing() throws Exception {
        assertEquals("{\"ret\":\"0\",\"status\":\"true\"}", get("appStatus?packageName=" + GAME));
        assertEquals("{\"ret\":\"0\",\"status\":\"false\"}", get("appStatus?packageName=com.belnelia.none"));
        assertEquals("{\"ret\":\"0\"}", get("sessionId?sessionId=s1"));
        // serverPort from setUp() is persisted in the "data" preferences under server_port.
        assertEquals(phone.getLocalPort(), app.getSharedPreferences("data", Context.MODE_PRIVATE).getInt("server_port", 0));
        assertEquals("{\"ret\":\"0\",\"retInfo\":\"2017121101,V1.2.10,belnelia\"}", get("appVersion"));
        assertEquals("{\"ret\":\"0\"}", get("updateUrl?url=http://127.0.0.1/tv.apk"));
        // The update command's broadcast is the latest one sent.
        Intent update = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.belnelia.tvlivermote.action.UPDATEURL", update.getAction());
        assertEquals("http://127.0.0.1/tv.apk", update.getStringExtra("com.belnelia.tvlivermote.extra.UPDATEURL"));
        // An unknown command still gets status 200, but with an empty body.
        assertEquals("", get("noSuchCommand?x=1"));
        assertEquals(200, status);
    }

    @Test
    public void aPhoneThatCannotBeReachedIsDropped() throws Exception {
        assertTrue(ControlManager.getInstance().getClientAddr().contains(PHONE));
        // With the callback socket closed, the next callback, triggered by the SETTINGS removal,
        // fails, and the server drops the phone from its client list.
        phone.close();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + SETTINGS)));
        waitFor(() -> ControlManager.getInstance().getClientAddr().isEmpty());
    }

    /**
     * Installs a package with a launcher MainActivity so launch intents resolve; the system flag
     * and the /system/app or /data/app source path decide which list it falls into.
     */
    private void install(String packageName, int versionCode, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.versionName = "v" + versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.applicationInfo.sourceDir = (system ? "/system/app/" : "/data/app/") + packageName + ".apk";
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
    }

    private static String apkUrl(String packageName) {
        return BackendTestApp.backend.getBaseUrl() + "/apk/" + packageName + ".apk";
    }

    private static String b64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Waits for the phone's callback of that action and package. */
    private JsonObject callback(String action, String packageName) throws Exception {
        // Blocks through waitFor until a callback with both the given action and package has
        // arrived.
        return waitFor(() -> callbacks.stream().filter(c -> action.equals(c.get("action").getAsString())
                && packageName.equals(c.get("packageName").getAsString())).findFirst().orElse(null));
    }

    /** The body of a GET to the TV server, as text. */
    private String get(String target) throws Exception {
        return new String(fetch(target), StandardCharsets.UTF_8);
    }

    /** GET http://127.0.0.2:10079/target from the phone's address; sets status, returns the body. */
    private byte[] fetch(String target) throws Exception {
        Future<byte[]> answer = executor.submit(() -> {
            for (int i = 0; ; i++) {
                try (Socket socket = new Socket()) {
                    socket.bind(new InetSocketAddress(PHONE, 0));
                    socket.connect(new InetSocketAddress("127.0.0.2", 10079), 2000);
                    // A bare request line with no headers; the whole response is read until the
                    // server closes the connection.
                    socket.getOutputStream().write(("GET /" + target + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return readAll(socket.getInputStream());
                } catch (IOException e) {
                    if (i == 100) {
                        throw e;
                    }
                    Thread.sleep(50); // the server thread is still starting
                }
            }
        });
        // waitFor polls until the request thread finishes, and get() rethrows its failure.
        byte[] response = waitFor(() -> answer.isDone() ? answer.get() : null);
        String text = new String(response, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        // The second space-separated token of the status line is the code, so "HTTP/1.1 200 OK"
        // gives 200; the body starts after the first blank line.
        status = Integer.parseInt(text.split(" ")[1]);
        return Arrays.copyOfRange(response, end + 4, response.length);
    }


    /**
     * Reads until end of stream, so it returns only once the peer closes its side.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
