package com.belnelia.tvliveremote;

import android.content.Intent;
import android.os.Looper;

import com.belnelia.stub.CoreRoutes;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** BackendTestApp with the app's statics and the backend's core state reset first, as in a fresh process. */
public class CoreTestApp extends BackendTestApp {

    @Override
    public void onCreate() {
        qrCodeUrl = updateUrl = epgUrl = appUrl = "";
        iepgRequested = adRequested = ActivityLifecycleTracker.activityShown = false;
        TVLiveActivity.retryIntervalSeconds = 30;
        if (backend != null) {
            backend.failWith = 0;
            CoreRoutes.State s = CoreRoutes.of(backend);
            s.configUnavailable = false;
            s.announcedMd5 = null;
            s.apkVersionCode = 2017121201;
        }
        super.onCreate();
    }

    /** Runs the main looper (50 ms a step) until the condition holds. */
    public static void waitFor(String what, long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    public static void waitForConfig() throws Exception {
        waitFor("server config", 10000, () -> !TVLiveApplication.getUpdateUrl().isEmpty());
    }

    /** Requests of the path the backend has had. */
    public static int count(String path) {
        int n = 0;
        for (String r : backend.requests.toArray(new String[0])) {
            n += r.contains(path) ? 1 : 0;
        }
        return n;
    }

    /** Activities started since the last call: class names, or actions. */
    public static List<String> started() {
        List<String> list = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            list.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        }
        return list;
    }
}
