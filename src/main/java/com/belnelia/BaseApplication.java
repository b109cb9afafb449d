package com.belnelia;

import android.app.Application;
import android.content.Context;

/**
 * Application base that keeps the application context in a static field, so that code without a
 * Context at hand (use cases, utilities, players) can reach it through getContext().
 */
public class BaseApplication extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /**
     * The application context; null until the application has been created.
     */
    public static Context getContext() {
        return sContext;
    }
}
