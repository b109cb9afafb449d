package com.belnelia.tvliveremote.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;

import com.belnelia.base.util.CommonUtil;
import com.belnelia.tvliveremote.TVLiveApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Device, package and file helpers of the home screens and the application.
 */
public class AppUtil {

    private static final String TAG = "AppUtil";

    private static Context sContext;

    /**
     * Sets the context the helpers use; null means the application context.
     */
    public static void init(Context context) {
        sContext = context != null ? context.getApplicationContext() : TVLiveApplication.getTVContext();
        LogUtil.d(TAG, " init, channel : " + getMetaData("UMENG_CHANNEL") + ", ip : " + getLocalIp());
    }

    private static Context context() {
        return sContext != null ? sContext : TVLiveApplication.getTVContext();
    }

    /**
     * A meta-data value of the application's manifest entry, or null when there is none.
     */
    public static String getMetaData(String key) {
        try {
            ApplicationInfo info = context().getPackageManager()
                    .getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * An IPv4 address held as an int in network order, as WifiInfo gives it, in dotted form.
     */
    public static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * The box's IPv4 address: the Wi-Fi connection's, else the first IPv4 address of a network
     * interface that is not loopback; "" when there is none.
     */
    public static String getLocalIp() {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        if (info != null && info.getIpAddress() != 0) {
            return intToIp(info.getIpAddress());
        }
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "no local ip : " + e);
        }
        return "";
    }

    /**
     * The image file dir/name as a drawable; null when it is missing or not an image.
     */
    public static Drawable loadDrawable(String dir, String name) {
        return Drawable.createFromPath(new File(dir, name).getAbsolutePath());
    }

    /**
     * The text of the file without surrounding white space; "" when it cannot be read.
     */
    public static String readFile(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return "";
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int len;
            while (off < data.length && (len = in.read(data, off, data.length - off)) > 0) {
                off += len;
            }
            return new String(data, 0, off, "UTF-8").trim();
        } catch (IOException e) {
            LogUtil.e(TAG, "read " + path + " failed : " + e.getMessage());
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The implicit service intent made explicit with the component that handles it; null when no
     * service handles it.
     */
    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentServices(implicitIntent, 0);
        if (infos == null || infos.isEmpty()) {
            LogUtil.d(TAG, " no service for " + implicitIntent);
            return null;
        }
        ResolveInfo info = infos.get(0);
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
        return explicitIntent;
    }

    /**
     * The name of the process this code runs in; null when it is not known.
     */
    public static String getProcessName(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return context.getApplicationInfo().processName;
    }

    /**
     * Bytes received so far; the download speed is measured from this count.
     */
    public static long getSpeedBaseline() {
        return CommonUtil.getNetDataFromDev();
    }

    /**
     * Base64 text decoded as UTF-8; null when it is not Base64.
     */
    public static String decodeBase64(String text) {
        return CommonUtil.getFromBase64(text);
    }
}
