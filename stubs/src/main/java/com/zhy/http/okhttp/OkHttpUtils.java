// Stand-in for okhttputils (com.zhy.http.okhttp.OkHttpUtils): hands each request on to okhttp3, runs it on
// okhttp's threads and posts the callbacks to the main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.GetBuilder;
import com.zhy.http.okhttp.builder.PostFormBuilder;
import com.zhy.http.okhttp.builder.PostStringBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {

    private static OkHttpClient client;
    private static Handler mainHandler;

    /** A GET request; its params go into the query string. */
    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** A POST of form fields (multipart once a file is added). */
    public static PostFormBuilder post() {
        return new PostFormBuilder();
    }

    /** A POST of one string body with its media type. */
    public static PostStringBuilder postString() {
        return new PostStringBuilder();
    }

    /** The one shared okhttp client. */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Runs the task on the main thread. */
    public static synchronized void runOnMain(Runnable task) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(task);
    }
}
