/*
 * Runs the app as a live session inside Robolectric and prints what happens. run() first wires up
 * the bindable services and a media decoder. It then builds the start intent from system
 * properties and loops, idling the main looper in 100 ms steps until start.seconds have passed. On
 * each tick, dispatch() turns the activities and services the app asked for into controllers, and
 * it destroys stopped services and finishing screens. printState() then prints any window text
 * that changed, plus new backend requests and broadcasts. The activities map, in insertion order,
 * acts as the back stack with its last key as the top screen, and stopped records which of those
 * screens are already paused and stopped, so no lifecycle step runs twice.
 */
package com.belnelia.tvliveremote;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.belnelia.remotesystemplugin.RemoteSystemService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (the host's part only): starts the app from its launcher, or a registered activity or service
 * with extras as `am start` would, against the stand-in backend; plays the system's part (starts what the app
 * starts, runs the main looper in real time) and prints what each window shows, what the app asks the backend and
 * what it broadcasts. Properties: start.seconds (60), start.component (".x.Y" or a class name; default: the
 * launcher), start.service, start.action, start.data, start.extras ("k=v;k:b=true;k:i=3;k:l=4"), backend.port,
 * start.log. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class StartApp {

    /**
     * Running screens keyed by class name, in the order they came to the front; launch() removes
     * and re-puts a relaunched screen, so the last key is the top one that resumeTop() restarts.
     */
    private final Map<String, ActivityController<? extends Activity>> activities = new LinkedHashMap<>();
    /** Screens paused and stopped under another one, as the platform leaves them. */
    private final Set<String> stopped = new HashSet<>();
    /**
     * Created services keyed by class name; service() reuses an entry, so a second startService
     * reaches the same instance, and a stop removes it so the next start creates a fresh one.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Last text printed per screen or window key; printState() prints only when it differs, and a
     * closed screen's entry is dropped so a reopened one prints again.
     */
    private final Map<String, String> shown = new HashMap<>();
    /**
     * Index of the next backend request to print; the request list only grows, so printing resumes
     * where the last tick stopped.
     */
    private int requestsPrinted;
    /**
     * Same cursor for the application's broadcast list.
     */
    private int broadcastsPrinted;
    /**
     * Start id handed to each onStartCommand, so successive starts get 1, 2, 3 and so on.
     */
    private int serviceStarts;

    @Test
    public void run() throws Exception {
        // Robolectric's log output goes to stdout only when start.log is "true"; any other value
        // keeps it quiet.
        if (Boolean.parseBoolean(System.getProperty("start.log", "false"))) {
            ShadowLog.stream = System.out;
        }
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] backend " + BackendTestApp.backend.getBaseUrl()
                + ", device Wi-Fi address 127.0.0.2");
        // The bind targets must be registered before the first screen or service runs, because the
        // app may bind during onCreate.
        registerBindableServices(app);
        // The device's decoder: every address plays, 10 minutes long, and shows its first frame once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // 600000 ms is the ten-minute length given to every source, whatever its address.
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 100);
            // A fresh one-element flag per source lets the lambda mutate it, so rendering start is
            // reported only the first time the 1 ms offset is reached, even if playback passes it
            // again.
            final boolean[] shown = new boolean[1];
            info.scheduleEventAtOffset(1, (mp, smp) -> {
                if (!shown[0]) {
                    shown[0] = true;
                    smp.invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                }
            });
            return info;
        });
        Intent intent = buildIntent(app);
        if (Boolean.parseBoolean(System.getProperty("start.service", "false"))) {
            app.startService(intent);
        } else {
            // A launch runs the full setup, so the first screen is resumed before the loop starts.
            launch(app, intent);
        }
        // Wall-clock deadline: the default of 60 gives 60000 ms from now.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Main-looper work due in the next 100 ms of virtual time runs first; the real 100 ms
            // sleep below then lets network threads answer, so both clocks advance together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            dispatch(app);
            printState();
            Thread.sleep(100);
        }
        System.out.println("[start] done");
    }

    private Intent buildIntent(Application app) {
        String component = System.getProperty("start.component", "");
        Intent intent;
        // With no start.component the package manager's launcher intent is used, as a launcher tap
        // would send.
        if (component.isEmpty()) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        } else {
            // Without start.action the intent carries no action, and only the explicit component
            // below picks the target.
            intent = new Intent(System.getProperty("start.action"));
            // A leading dot is joined to the package name, so ".x.Y" becomes the package name
            // followed by ".x.Y"; a full class name is kept, and the package is the app's either
            // way.
            String name = component.startsWith(".") ? app.getPackageName() + component : component;
            intent.setComponent(new ComponentName(app.getPackageName(), name));
        }
        if (System.getProperty("start.data") != null) {
            intent.setData(Uri.parse(System.getProperty("start.data")));
        }
        // Splits start.extras on ';' and each pair at its first '=', so a value may itself contain
        // '='. For example "title=news;episode:i=2" gives the string extra title="news" and the
        // int extra episode=2. Pairs without '=' are skipped, and a malformed number throws.
        for (String pair : System.getProperty("start.extras", "").split(";")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = pair.substring(eq + 1);
            if (key.endsWith(":b")) {
                intent.putExtra(key.substring(0, key.length() - 2), Boolean.parseBoolean(value));
            } else if (key.endsWith(":i")) {
                intent.putExtra(key.substring(0, key.length() - 2), Integer.parseInt(value));
            } else if (key.endsWith(":l")) {
                intent.putExtra(key.substring(0, key.length() - 2), Long.parseLong(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        // The intent is started from the Application rather than an activity, so it needs a new
        // task, as `am start` would give it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /** The player service and the remote-system plugin (another app on the box), which the app binds. */
    private void registerBindableServices(Application app) {
        Intent query = new Intent();
        query.setPackage(app.getPackageName());
        ShadowApplication shadowApp = shadowOf(app);
        // The plugin lives in another package, so it is added to the package manager with an
        // action filter for resolving, and binding to it returns the binder of a fresh
        // RemoteSystemService.
        ComponentName plugin = new ComponentName("com.belnelia.remotesystemplugin", RemoteSystemService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(plugin);
        shadowOf(app.getPackageManager()).addIntentFilterForService(plugin, new IntentFilter(RemoteSystemService.ACTION));
        shadowApp.setComponentNameAndServiceForBindService(plugin, new RemoteSystemService().onBind(null));
        // A query naming only the package lists the app's own declared services; of those, only
        // classes ending in PlayerService are made bindable.
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(query, 0)) {
            final String name = info.serviceInfo.name;
            if (!name.endsWith("PlayerService")) {
                continue;
            }
            final Intent bind = new Intent().setClassName(app, name);
            // Creating the service through service() means a later startService reaches the same
            // instance that answered the bind.
            ServiceController<? extends Service> controller = service(bind);
            IBinder binder = controller.get().onBind(bind);
            // A bind is matched against the whole registered intent, so both the plain explicit
            // intent and the one that also carries the player action map to the same binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, name), binder);
            Intent byAction = new Intent("com.belnelia.player.service").setClassName(app, name);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(byAction,
                    new ComponentName(app, name), binder);
        }
    }

    private void dispatch(Application app) {
        ShadowApplication shadowApp = shadowOf(app);
        Intent next;
        // Robolectric hands back the latest started first; the platform opens them in the order asked.
        List<Intent> started = new ArrayList<>();
        // Drains the queue of activities started since the last tick; putting each at index 0
        // reverses the list into request order.
        while ((next = shadowApp.getNextStartedActivity()) != null) {
            started.add(0, next);
        }
        for (Intent intent : started) {
            launch(app, intent);
        }
        // Each started service is resolved, created on first use, and given onStartCommand with
        // the next start id; unresolvable ones are only reported.
        while ((next = shadowApp.getNextStartedService()) != null) {
            ComponentName cn = resolve(app, next, false);
            if (cn == null) {
                System.out.println("[start] no service for " + next);
                continue;
            }
            next.setComponent(cn);
            System.out.println("[start] service " + cn.getShortClassName());
            service(next).startCommand(0, ++serviceStarts);
        }
        while ((next = shadowApp.getNextStoppedService()) != null) {
            ComponentName cn = resolve(app, next, false);
            // Stopping a service that was never created, or cannot be resolved, does nothing.
            ServiceController<? extends Service> controller = cn == null ? null : services.remove(cn.getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
        // Iterating over a copy of the keys allows removal inside the loop; a screen that called
        // finish() is taken off the stack and destroyed.
        for (String name : new ArrayList<>(activities.keySet())) {
            ActivityController<? extends Activity> controller = activities.get(name);
            if (controller.get().isFinishing()) {
                activities.remove(name);
                (stopped.remove(name) ? controller : controller.pause().stop()).destroy();
                shown.remove(name);
                System.out.println("[screen " + shortName(name) + "] closed");
                // The screen now on top is brought back if closing this one uncovered it.
                resumeTop();
            }
        }
    }

    private void launch(Application app, Intent intent) {
        // An unresolvable intent is reported and dropped, with no screen created.
        ComponentName cn = resolve(app, intent, true);
        if (cn == null) {
            System.out.println("[start] no activity for " + intent);
            return;
        }
        intent.setComponent(cn);
        String name = cn.getClassName();
        // Removing the entry first means a relaunched screen is re-put at the end and becomes the
        // top.
        ActivityController<? extends Activity> running = activities.remove(name);
        // Every other screen that is not finishing is covered; stopped.add() returns false for one
        // already stopped, so pause and stop run only once per screen.
        for (Map.Entry<String, ActivityController<? extends Activity>> other : activities.entrySet()) {
            if (!other.getValue().get().isFinishing() && stopped.add(other.getKey())) {
                other.getValue().pause().stop();
            }
        }
        if (running != null) {
            // The platform pauses a resumed screen before its new intent, and restarts a stopped one after it.
            if (stopped.remove(name)) {
                running.newIntent(intent).restart().resume();
            } else {
                running.pause().newIntent(intent).resume();
            }
            activities.put(name, running);
            System.out.println("[screen " + shortName(name) + "] new intent " + intent.getExtras());
            return;
        }
        System.out.println("[screen " + shortName(name) + "] started " + intent.getExtras());
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
            // setup() runs create, start, post-create, resume and visible, so the new screen is
            // resumed and drawn.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            activities.put(name, controller);
            // Surfaces are handed out only after setup, once the layout's SurfaceViews exist and
            // have registered their callbacks.
            createSurfaces(controller.get().getWindow().getDecorView());
        } catch (ClassNotFoundException e) {
            // A class missing from this classpath, such as another app's activity, is only
            // reported.
            System.out.println("[start] " + e);
        }
    }

    /**
     * The last key is the top screen; it is restarted and resumed only if it had been stopped and
     * is not finishing.
     */
    private void resumeTop() {
        if (activities.isEmpty()) {
            return;
        }
        List<String> names = new ArrayList<>(activities.keySet());
        String name = names.get(names.size() - 1);
        if (!activities.get(name).get().isFinishing() && stopped.remove(name)) {
            activities.get(name).restart().resume();
        }
    }

    /**
     * Creates the controller lazily by class name and keeps it for reuse; a missing class becomes
     * an IllegalStateException, which ends run().
     */
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                controller = Robolectric.buildService(cls, intent).create();
                services.put(name, controller);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return controller;
    }

    /**
     * An explicit component wins; otherwise the package manager's best match for an activity or a
     * service is used, and no match gives null.
     */
    private static ComponentName resolve(Application app, Intent intent, boolean activity) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        ResolveInfo info = activity ? app.getPackageManager().resolveActivity(intent, 0)
                : app.getPackageManager().resolveService(intent, 0);
        if (info == null) {
            return null;
        }
        return activity ? new ComponentName(info.activityInfo.packageName, info.activityInfo.name)
                : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private void printState() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String root : global.getViewRootNames()) {
            View view = global.getRootView(root);
            if (view == null || !view.isShown()) {
                continue;
            }
            StringBuilder texts = new StringBuilder();
            collectTexts(view, texts);
            // Windows are keyed by the part of the root name after its last '/', or by "window"
            // plus the name's hash; a window that is a tracked activity's decor view is keyed by
            // its class name instead, matching the key dispatch() drops on close.
            String key = root.contains("/") ? root.substring(root.lastIndexOf('/') + 1) : "window " + root.hashCode();
            for (ActivityController<? extends Activity> controller : activities.values()) {
                if (controller.get().getWindow().getDecorView() == view) {
                    key = controller.get().getClass().getName();
                }
            }
            // A window prints only when its joined text differs from the last print under the same
            // key.
            if (!texts.toString().equals(shown.get(key))) {
                shown.put(key, texts.toString());
                System.out.println("[screen " + shortName(key) + "] shows: " + texts);
            }
        }
        // Prints every request the backend recorded since the previous tick.
        List<String> requests = BackendTestApp.backend.requests;
        while (requestsPrinted < requests.size()) {
            System.out.println("[backend] " + requests.get(requestsPrinted++));
        }
        // Prints each newly sent broadcast's action and extras once.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        while (broadcastsPrinted < broadcasts.size()) {
            Intent b = broadcasts.get(broadcastsPrinted++);
            System.out.println("[broadcast] " + b.getAction() + " " + b.getExtras());
        }
    }

    /** The window system's part: each SurfaceView of a new screen gets its surface. */
    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            // The callbacks are copied first because a callback may add or remove callbacks while
            // it runs; each one gets created, then a 1920x1080 size with format 0.
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, 0, 1920, 1080);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Walks the tree depth first, skipping hidden subtrees, and joins non-empty texts with " | ",
     * so two labels "A" and "B" give "A | B".
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(out.length() == 0 ? "" : " | ").append(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    private static String shortName(String name) {
        // 26 is the length of "com.belnelia.tvliveremote.", so
        // "com.belnelia.tvliveremote.TVLiveActivity" prints as "TVLiveActivity"; other names are
        // left whole.
        return name.startsWith("com.belnelia.tvliveremote.") ? name.substring(26) : name;
    }
}
