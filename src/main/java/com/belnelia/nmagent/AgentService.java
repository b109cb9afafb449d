package com.belnelia.nmagent;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.belnelia.nmagent.bean.ConfigInfo;
import com.belnelia.nmagent.bean.DeviceInfo;
import com.belnelia.nmagent.bean.HeartBeatInfo;
import com.belnelia.nmagent.bean.LagInfo;
import com.belnelia.nmagent.intf.ConfigInfoCallback;
import com.belnelia.nmagent.net.FUCPostManager;
import com.belnelia.nmagent.net.UMSPostManager;
import com.belnelia.nmagent.net.YNMPostManager;
import com.belnelia.nmagent.proxy.xmpp.XMPPConfig;
import com.belnelia.nmagent.proxy.xmpp.XMPPUtil;
import com.belnelia.tvliveremote.service.AgentTimeService;
import com.belnelia.tvliveremote.service.TimeService;
import com.belnelia.tvliveremote.utils.LogUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * The network management agent, started with the app. It reports the box to the YNM server and takes
 * the intervals of its answer (ConfigInfo keys, in seconds; a failed report is repeated every
 * INTERVAL_LOGIN_DEFAULT seconds). Then the agent's clock (AgentTimeService) sends the heartbeat every
 * "interval_ploy" seconds and asks the FUC server for the XMPP login status every "interval_ask"
 * seconds: offline forces a new XMPP login, online keeps the session alive. The app's clock
 * (TimeService) keeps the XMPP login going on its own.
 */
public class AgentService extends Service {

    private static final String TAG = "AgentService";

    private static volatile AgentService sAgent;

    private Handler mHandler;
    private volatile int mPloyInterval = ConfigInfo.INTERVAL_PLOY_DEFAULT;
    private volatile int mAskInterval = ConfigInfo.INTERVAL_ASK_DEFAULT;
    private boolean mConfigured;
    private long mSeconds;

    private final Runnable mBoxInfoTask = new Runnable() {
        @Override
        public void run() {
            YNMPostManager.postBoxInfo(DeviceInfo.build(), mConfigCallback);
        }
    };

    private final ConfigInfoCallback mConfigCallback = new ConfigInfoCallback() {
        @Override
        public void onConfig(Map<String, String> configInfo) {
            if (sAgent != AgentService.this) {
                return;
            }
            mPloyInterval = interval(configInfo, ConfigInfo.INTERVAL_PLOY, ConfigInfo.INTERVAL_PLOY_DEFAULT);
            mAskInterval = interval(configInfo, ConfigInfo.INTERVAL_ASK, ConfigInfo.INTERVAL_ASK_DEFAULT);
            LogUtil.d(TAG, " --KEYPATH-- config : heartbeat every " + mPloyInterval + "s, login status every " + mAskInterval + "s");
            if (!mConfigured) {
                mConfigured = true;
                AgentTimeService.scheduleTick();
                TimeService.scheduleTick();
            }
        }

        @Override
        public void onError(Exception e) {
            if (sAgent != AgentService.this) {
                return;
            }
            LogUtil.e(TAG, "box info not taken, again in " + ConfigInfo.INTERVAL_LOGIN_DEFAULT + "s");
            mHandler.removeCallbacks(mBoxInfoTask);
            mHandler.postDelayed(mBoxInfoTask, ConfigInfo.INTERVAL_LOGIN_DEFAULT * 1000L);
        }
    };

    private final FUCPostManager.LoginStatusCallback mStatusCallback = new FUCPostManager.LoginStatusCallback() {
        @Override
        public void onStatus(String status) {
            LogUtil.d(TAG, "xmpp login status : " + status);
            XMPPUtil.login(XMPPConfig.getUsername(), XMPPConfig.getPassword(), STATUS_OFFLINE.equals(status));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        sAgent = this;
        mHandler = new Handler(Looper.getMainLooper());
        FUCPostManager.setCallback(mStatusCallback);
        mHandler.post(mBoxInfoTask);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sAgent = null;
        mHandler.removeCallbacks(mBoxInfoTask);
        FUCPostManager.removeCallback();
        TimeService.cancelTick();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One second of the agent's clock, run by AgentTimeTask; false when no agent runs.
     */
    public static boolean onTick() {
        AgentService agent = sAgent;
        if (agent == null) {
            return false;
        }
        agent.mSeconds++;
        if (agent.mSeconds % agent.mPloyInterval == 0) {
            YNMPostManager.postPeriodic(HeartBeatInfo.build());
        }
        if (agent.mSeconds % agent.mAskInterval == 0) {
            FUCPostManager.getLoginStatus();
        }
        return true;
    }

    /** A playback stall report of the player. */
    public static void report(LagInfo lagInfo) {
        YNMPostManager.postLagInfo(lagInfo);
    }

    /** Sends the current log to the network management server. */
    public static void uploadLog() {
        YNMPostManager.postLogInfo(currentLog());
    }

    /** Sends the current log to the user management server under the given code. */
    public static void reportLog(String code) {
        UMSPostManager.postDeviceLog(DeviceInfo.build(), code, currentLog());
    }

    /**
     * A copy of the current log, so that the lines written while it is sent do not change the file
     * under the upload; the current log itself when it cannot be copied.
     */
    private static File currentLog() {
        File log = com.belnelia.base.util.LogUtil.getCurrLogFile();
        File copy = new File(log.getParentFile(), "upload.log");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(log);
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return copy;
        } catch (IOException e) {
            LogUtil.e(TAG, "log not copied : " + e.getMessage());
            return log;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static int interval(Map<String, String> config, String key, int defValue) {
        if (config == null || config.get(key) == null) {
            return defValue;
        }
        try {
            int value = Integer.parseInt(config.get(key).trim());
            return value > 0 ? value : defValue;
        } catch (NumberFormatException e) {
            return defValue;
        }
    }
}
