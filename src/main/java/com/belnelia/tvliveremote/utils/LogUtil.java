package com.belnelia.tvliveremote.utils;

/**
 * The app's older log helper; every call goes to com.belnelia.base.util.LogUtil, which writes the
 * log, the current log file and the log callback.
 */
public class LogUtil {

    public static void v(String tag, String msg) {
        com.belnelia.base.util.LogUtil.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        com.belnelia.base.util.LogUtil.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        com.belnelia.base.util.LogUtil.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        com.belnelia.base.util.LogUtil.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        com.belnelia.base.util.LogUtil.i(tag, msg);
    }

    public static void log(String tag, String msg) {
        com.belnelia.base.util.LogUtil.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        com.belnelia.base.util.LogUtil.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        com.belnelia.base.util.LogUtil.e(tag, msg);
    }

    public static void error(String tag, String msg) {
        com.belnelia.base.util.LogUtil.e(tag, msg);
    }

    public static void deleteCurrLog() {
        com.belnelia.base.util.LogUtil.deleteCurrLog();
    }

    public static void removeLogCallback() {
        com.belnelia.base.util.LogUtil.removeLogCallback();
    }
}
