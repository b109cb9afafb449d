/*
 * Collects what the agent reports about the box: identity (serial, MAC, model, app version),
 * network (IP, SSID) and load (CPU, memory, receive rate). The identity and network readers fall
 * back from one source to the next and end in an empty string rather than null. The Wi-Fi readers
 * share wifiInfo(), which turns any failure into null. getCpuUsed and getNetUsed keep the previous
 * reading in static fields and report the change since then, so their results depend on how often
 * they are called.
 */
package com.belnelia.nmagent.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.belnelia.BaseApplication;
import com.belnelia.base.util.CommonUtil;
import com.belnelia.base.util.LogUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/**
 * Facts about this box that the agent reports: identity, network and load.
 */
public class DeviceUtil {

    private static final String TAG = "DeviceUtil";
    /**
     * getMac treats this Wi-Fi MAC value like an empty one, so getSerialNumber moves on to the
     * Android ID.
     */
    private static final String NO_MAC = "02:00:00:00:00:00";

    /**
     * Counters from the previous /proc/stat read; because they start at zero, the first getCpuUsed
     * spans everything since boot.
     */
    private static long sLastCpuTotal;
    private static long sLastCpuIdle;
    /**
     * -1 means there is no usable previous byte count, so the next getNetUsed returns 0 and only
     * records a new base.
     */
    private static long sLastNetBytes = -1;
    private static long sLastNetTime;

    /**
     * The box serial: Build.SERIAL, else the ro.serialno property, else (where the system hides
     * both) the MAC, else the Android ID.
     */
    public static String getSerialNumber() {
        String serial = Build.SERIAL;
        if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial)) {
            serial = CommonUtil.getProperties("ro.serialno", "");
        }
        if (TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial)) {
            serial = getMac();
        }
        // getMac gives an empty string, never null, when it finds nothing, so this test is what
        // lets the Android ID take over.
        if (TextUtils.isEmpty(serial)) {
            serial = Settings.Secure.getString(BaseApplication.getContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return serial == null ? "" : serial;
    }

    /** MAC of the wired, else the Wi-Fi interface as 12 upper-case hex digits; "" when unknown. */
    public static String getMac() {
        for (String name : new String[]{"eth0", "wlan0"}) {
            try {
                NetworkInterface ni = NetworkInterface.getByName(name);
                byte[] address = ni == null ? null : ni.getHardwareAddress();
                if (address != null && address.length == 6) {
                    StringBuilder sb = new StringBuilder();
                    for (byte b : address) {
                        // The b & 0xff mask gives 0..255, so a byte of -1 becomes 255 and prints
                        // as "FF"; six bytes give 12 digits.
                        sb.append(String.format(Locale.US, "%02X", b & 0xff));
                    }
                    return sb.toString();
                }
            } catch (Exception e) {
                LogUtil.d(TAG, "no mac of " + name + ": " + e.getMessage());
            }
        }
        WifiInfo info = wifiInfo();
        String mac = info == null ? null : info.getMacAddress();
        if (TextUtils.isEmpty(mac) || NO_MAC.equals(mac)) {
            return "";
        }
        // Wi-Fi reports a form such as "aa:bb:cc:dd:ee:ff", and this turns it into "AABBCCDDEEFF",
        // the same form as the interface path.
        return mac.replace(":", "").toUpperCase(Locale.US);
    }

    /** LAN IPv4 address: the Wi-Fi connection's, else the first non-loopback IPv4; "" when none. */
    public static String getIp() {
        WifiInfo info = wifiInfo();
        int ip = info == null ? 0 : info.getIpAddress();
        if (ip != 0) {
            // The Wi-Fi address holds the first octet in its lowest byte, so 0x0101A8C0 gives
            // 192.168.1.1.
            return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getIp " + e.getMessage());
        }
        return "";
    }

    /** SSID of the Wi-Fi network without quotes; "" when there is none. */
    public static String getSSID() {
        WifiInfo info = wifiInfo();
        String ssid = info == null ? null : info.getSSID();
        if (TextUtils.isEmpty(ssid) || "<unknown ssid>".equals(ssid)) {
            return "";
        }
        // The length check keeps a lone quote from reaching substring(1, 0), which would throw.
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** Local time as "yyyy-MM-dd HH:mm:ss". */
    public static String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The box model. */
    public static String getModuleId() {
        return Build.MODEL;
    }

    public static String getAppVersion(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** CPU use in percent since the previous call (since boot on the first call), from /proc/stat. */
    public static synchronized float getCpuUsed() {
        // The method is synchronized because the two counters are read and replaced as a pair;
        // interleaved calls would mix readings.
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/stat"));
            String[] f = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < f.length; i++) {
                total += Long.parseLong(f[i]);
            }
            // The fields after "cpu" are user, nice, system, idle, iowait and more, so idle time
            // here counts both idle and iowait.
            long idle = Long.parseLong(f[4]) + (f.length > 5 ? Long.parseLong(f[5]) : 0);
            long dTotal = total - sLastCpuTotal;
            long dIdle = idle - sLastCpuIdle;
            sLastCpuTotal = total;
            sLastCpuIdle = idle;
            // For example, a previous total of 600 with idle 500, then a total of 1000 with idle
            // 800, gives 100 * (400 - 300) / 400 = 25. A zero or negative span returns 0 instead
            // of dividing.
            return dTotal <= 0 ? 0f : 100f * (dTotal - dIdle) / dTotal;
        } catch (Exception e) {
            LogUtil.d(TAG, "cpu not read: " + e.getMessage());
            return 0f;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Memory in use, in percent of the total. */
    public static float getMemUsed() {
        ActivityManager am = (ActivityManager) BaseApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        // For example, totalMem of 2048 MB and availMem of 512 MB give 75; a zero total returns 0
        // rather than dividing.
        return info.totalMem <= 0 ? 0f : 100f * (info.totalMem - info.availMem) / info.totalMem;
    }

    /** Received data rate in KB/s since the previous call (0 on the first call). */
    public static synchronized float getNetUsed() {
        long bytes = CommonUtil.getNetDataFromDev();
        long now = SystemClock.elapsedRealtime();
        float rate = 0f;
        // A rate needs a previous count, a count that has not gone down and some elapsed time;
        // otherwise it stays 0, while the new count is still kept as the base. For example,
        // 2048000 more bytes over 2000 ms give 2000 KB / 2 s = 1000.
        if (sLastNetBytes >= 0 && bytes >= sLastNetBytes && now > sLastNetTime) {
            rate = (bytes - sLastNetBytes) / 1024f / ((now - sLastNetTime) / 1000f);
        }
        // A negative count is stored as -1, so the next call does not measure from it.
        sLastNetBytes = bytes < 0 ? -1 : bytes;
        sLastNetTime = now;
        return rate;
    }

    private static WifiInfo wifiInfo() {
        try {
            // Any failure here becomes null, which each caller reads as no Wi-Fi and then falls
            // back or returns an empty value.
            WifiManager wifi = (WifiManager) BaseApplication.getContext().getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            return wifi == null ? null : wifi.getConnectionInfo();
        } catch (Exception e) {
            LogUtil.e(TAG, "wifi info " + e.getMessage());
            return null;
        }
    }
}
