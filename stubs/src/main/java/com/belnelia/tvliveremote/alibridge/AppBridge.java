package com.belnelia.tvliveremote.alibridge;

import android.util.Log;

import com.belnelia.tvliveremote.alibridge.callback.InstallListener;
import com.belnelia.tvliveremote.alibridge.model.ApkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Ali (YunOS) app-store install bridge, which hands an APK URL to the store app (another
 * program) to fetch and install. This stand-in records each request, fetches the APK as the store would
 * and answers {@link #STATUS_INSTALLED} when the whole file arrived, else {@link #STATUS_FAILED}.
 */
public class AppBridge {

    private static final String TAG = "AppBridge";

    public static final int STATUS_FAILED = 1;
    public static final int STATUS_INSTALLED = 2;

    /** Package names of every install request, in order. */
    public static final List<String> REQUESTS = Collections.synchronizedList(new ArrayList<String>());

    public static void installByUrl(final ApkInfo info, final InstallListener listener) {
        REQUESTS.add(info.packageName);
        new Thread("AppBridge") {
            @Override
            public void run() {
                int status = fetch(info.apkUrl) ? STATUS_INSTALLED : STATUS_FAILED;
                Log.d(TAG, "install " + info.packageName + " from " + info.apkUrl + " : " + status);
                if (listener != null) {
                    listener.response(info.packageName, status);
                }
            }
        }.start();
    }

    private static boolean fetch(String apkUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(apkUrl).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != 200) {
                return false;
            }
            long length = conn.getContentLength();
            long read = 0;
            InputStream in = conn.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                read += n;
            }
            in.close();
            return read > 0 && (length < 0 || read == length);
        } catch (Exception e) {
            Log.d(TAG, "fetch " + apkUrl + " failed: " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
