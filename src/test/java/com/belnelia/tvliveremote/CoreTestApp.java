package com.belnelia.tvliveremote;

import android.os.Looper;

import com.belnelia.stub.CoreRoutes;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shared test application of the core tests: the app's start against the stand-in backend
 * (BackendTestApp), with the state the app keeps in statics and the backend's core state reset first,
 * as on a fresh start of the process.
 */
public class CoreTestApp extends BackendTestApp {

    @Override
    public void onCreate() {
        qrCodeUrl = "";
        updateUrl = "";
        epgUrl = "";
        appUrl = "";
        iepgRequested = false;
        adRequested = false;
        ActivityLifecycleTracker.activityShown = false;
        TVLiveActivity.retryIntervalSeconds = 30;
        if (backend != null) {
            backend.failWith = 0;
            CoreRoutes.State state = CoreRoutes.of(backend);
            state.configUnavailable = false;
            state.announcedMd5 = null;
            try {
                state.apkVersionCode = Integer.parseInt(CoreRoutes.data().getProperty("update.versionCode"));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }

    /** Runs the main looper (its clock 50 ms a step) until the condition holds; fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
