package com.belnelia.tvliveremote;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.belnelia.stub.StubBackend;

import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for tests and the start command: before TVLiveApplication starts, it starts the stand-in
 * backend (once per JVM), writes the app's setting files/iepg to it and puts the device on a Wi-Fi network
 * whose address is 127.0.0.2 (a loopback address, so that every server the app opens stays on this machine
 * and the device-address server on port 10079 does not clash with the local web server on 127.0.0.1).
 */
public class BackendTestApp extends TVLiveApplication {

    public static StubBackend backend;

    @Override
    public void onCreate() {
        try {
            if (backend == null) {
                backend = StubBackend.start(Integer.getInteger("backend.port", 0));
            }
            FileOutputStream out = new FileOutputStream(getFilesDir() + "/iepg");
            out.write((backend.getBaseUrl() + "/iepg").getBytes("UTF-8"));
            out.close();
            connectWifi(this, "TVLive-WiFi");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Runs the main looper (50 ms of its clock a step) until the value is there (not null, not false). */
    public static <T> T waitFor(Callable<T> value) throws Exception {
        for (int i = 0; i < 600; i++) {
            T v = value.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Puts the device on a connected Wi-Fi network with the given SSID and the address 127.0.0.2. */
    public static void connectWifi(Context context, String ssid) throws IOException {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
    }
}
