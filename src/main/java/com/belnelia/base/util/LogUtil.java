package com.belnelia.base.util;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.belnelia.BaseApplication;
import com.belnelia.tvliveremote.IAgentInterface;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log, appends every line to the current log file
 * (&lt;filesDir&gt;/log/current.log) and hands it on to the registered log callback.
 */
public class LogUtil {

    private static final Object LOCK = new Object();

    private static IAgentInterface sLogCallback;

    public static void v(String tag, String msg) {
        log('V', tag, msg);
    }

    public static void d(String tag, String msg) {
        log('D', tag, msg);
    }

    public static void i(String tag, String msg) {
        log('I', tag, msg);
    }

    public static void w(String tag, String msg) {
        log('W', tag, msg);
    }

    public static void e(String tag, String msg) {
        log('E', tag, msg);
    }

    public static void addLogCallback(IAgentInterface callback) {
        sLogCallback = callback;
    }

    public static void removeLogCallback() {
        sLogCallback = null;
    }

    /**
     * The file every line is appended to; null while there is no application context.
     */
    public static File getCurrLogFile() {
        Context context = BaseApplication.getContext();
        if (context == null) {
            return null;
        }
        return new File(new File(context.getFilesDir(), "log"), "current.log");
    }

    public static void deleteCurrLog() {
        synchronized (LOCK) {
            File file = getCurrLogFile();
            if (file != null && file.exists()) {
                file.delete();
            }
        }
    }

    private static void log(char level, String tag, String msg) {
        String t = String.valueOf(tag);
        String m = String.valueOf(msg);
        switch (level) {
            case 'V': Log.v(t, m); break;
            case 'D': Log.d(t, m); break;
            case 'I': Log.i(t, m); break;
            case 'W': Log.w(t, m); break;
            default: Log.e(t, m); break;
        }
        writeFile(level, t, m);
        IAgentInterface callback = sLogCallback;
        if (callback != null) {
            try {
                callback.onLog(t, m);
            } catch (RemoteException ignored) {
            }
        }
    }

    private static void writeFile(char level, String tag, String msg) {
        synchronized (LOCK) {
            File file = getCurrLogFile();
            if (file == null) {
                return;
            }
            file.getParentFile().mkdirs();
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            FileWriter writer = null;
            try {
                writer = new FileWriter(file, true);
                writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.w("LogUtil", "log file not written: " + e.getMessage());
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
