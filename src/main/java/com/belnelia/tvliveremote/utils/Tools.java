package com.belnelia.tvliveremote.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.belnelia.base.util.CommonUtil;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.nmagent.bean.ServiceAlarmInfo;
import com.belnelia.nmagent.net.YNMPostManager;
import com.belnelia.tvliveremote.TVLiveApplication;

import java.util.List;

/**
 * Helpers of the older screens, the service and the phone commands. The device and package
 * helpers shared with AppUtil hand on to it.
 */
public class Tools {

    private static final String TAG = "Tools";

    /**
     * The phone's command names, in the order of ControlManager.parseData's cases 0..12.
     */
    private static final String[] ACTIONS = {
            "appList",        // 0 list the launchable apps
            "startApp",       // 1 start an app
            "installApp",     // 2 install or update an app
            "uninstallApp",   // 3 uninstall an app
            "keyEvent",       // 4 press a key
            "playLive",       // 5 play live content in an app
            "playVod",        // 6 play on-demand content in an app
            "appStatus",      // 7 is an app installed
            "downloadProgress", // 8 download progress of an app
            "sessionId",      // 9 report the session id
            "serverPort",     // 10 report the phone's callback port
            "appVersion",     // 11 this app's version
            "updateUrl"       // 12 push an update address
    };

    /**
     * The case number of a phone command name (see ACTIONS); -1 for an unknown name.
     */
    public static int action2int(String action) {
        for (int i = 0; i < ACTIONS.length; i++) {
            if (ACTIONS[i].equals(action)) {
                return i;
            }
        }
        return -1;
    }

    public static Intent getExplicitIntent(Context context, Intent implicitIntent) {
        return AppUtil.getExplicitIntent(context, implicitIntent);
    }

    public static String intIP2str(int ip) {
        return AppUtil.intToIp(ip);
    }

    public static String getIpAddress() {
        return AppUtil.getLocalIp();
    }

    public static String getAppMetaData(String key) {
        return AppUtil.getMetaData(key);
    }

    public static String getFromBase64(String text) {
        return CommonUtil.getFromBase64(text);
    }

    /** True when the package is installed. */
    public static boolean getPackageStatus(String packageName) {
        return PackageUtil.getPackageStatus(packageName);
    }

    /** The version code of an installed package; -1 when it is not installed. */
    public static int getAppVersion(String packageName) {
        try {
            return TVLiveApplication.getTVContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.d(TAG, packageName + " not installed");
            return -1;
        }
    }

    public static float getDeviceDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** True when the installed package is part of the system image. */
    public static boolean isSystemApp(String packageName) {
        try {
            ApplicationInfo info = TVLiveApplication.getTVContext().getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The package of the activity on top of the running task; null when none is known. */
    public static String getForegroundApp() {
        ActivityManager am = (ActivityManager) TVLiveApplication.getTVContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return null;
        }
        return tasks.get(0).topActivity.getPackageName();
    }

    public static void startForeground() {
        PriorityUtil.startForeground();
    }

    public static void stopForeground() {
        PriorityUtil.stopForeground();
    }

    /**
     * Reports a service alarm (code, level and the exception as its content) to the YNM server.
     */
    public static void reportServiceAlarm(Exception e, String code, String level) {
        ServiceAlarmInfo info = ServiceAlarmInfo.build();
        info.setEventCode(code);
        info.setEventLevel(level);
        info.setEventContent(e == null ? "" : String.valueOf(e));
        LogUtil.d(TAG, " report service alarm " + code + " level " + level);
        YNMPostManager.postServiceAlarmInfo(info);
    }
}
