/*
 * Runs a self-update cycle against the update server: a config poll, a version query, a package
 * download, an MD5 and version check, then an ordered broadcast announcing the update. Each step
 * ends by posting a message through UpdateMessage to the Handler given in setHandler rather than
 * calling the next step directly. The three intervals are in seconds, come from the config poll
 * and set the retry delays. mUpdateInfo is set by the version query and read by the download and
 * install steps. The handler, and ideally the context, must be set before any query starts.
 */
package com.belnelia.tvliveremote.engine.update;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.update.been.ResponseInfo;
import com.belnelia.tvliveremote.update.been.UpdateinfoBean;
import com.belnelia.tvliveremote.update.been.VersionInfo;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.MD5Util;
import com.belnelia.tvliveremote.utils.Tools;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;
import com.zhy.http.okhttp.request.RequestCall;

import java.io.File;
import java.util.List;

import okhttp3.Call;

public class UpdateManager {
    
    private static final String TAG = "UpdateManager";
    
    private static final String PACKAGE_NAME = "com.belnelia.tvliveremote";

    /**
     * Resolved when the class loads, so the application context must already exist by the first
     * use of UpdateManager; downloadFile and installUpdate both use this directory with
     * DOWNLOAD_NAME as the package file.
     */
    public static final String DOWNLOAD_PATH = TVLiveApplication.getTVContext().getFilesDir().getAbsolutePath() + "/update/";
    
    public static final String DOWNLOAD_NAME = "com.belnelia.tvliveremote.update";
    
    /**
     * Returned as ret by the version query; it reschedules that query after exInterval seconds
     * instead of ending the cycle.
     */
    private static final String CODE_LIMITATION = "1000";
    
    private static final String CODE_SUCCESS = "0";

    /**
     * The config reply's ret is compared as a number, while the version reply's ret is compared
     * against the string CODE_SUCCESS.
     */
    private static final int CODE_SUCCESS_INT = 0;
    
    /**
     * 定时升级查询间隔时间
     */
    private static final String KEY_INTERVALTIME = "intervalTime";
    
    /**
     * 查询间隔时间
     */
    private static final String KEY_EXINTERVAL = "exInterval";
    
    /**
     * 重新查询升级间隔时间
     */
    private static final String KEY_SUCCINTERVAL = "succInterval";
    
    private static final String PARAM_VERSION = "version";
    
    private static final String PARAM_TERMINALTYPE = "terminaltype";
    
    private static final String PARAM_SYSTEM = "system";
    
    private static final String PARAM_APPLICATION = "application";
    
    private static final String PARAM_MAC = "mac";
    
    private static final String PARAM_CHANNELID = "channelId";
    
    private static final String PARAM_ACTIVETYPE = "activeType";

    private static final String PARAM_VERSIONTYPE = "versiontype";

    private static final String VALUE_VERSION = "3";
    
    private static final String VALUE_TERMINALTYPE = "1";
    
    private static final String VALUE_SYSTEM = "0";
    
    /**
     * Completed in queryUpdateInfo with the installed version code, giving
     * 3_com.belnelia.tvliveremote_42 for version 42.
     */
    private static final String VALUE_APPLICATION = "3_" + PACKAGE_NAME + "_";
    
    private static final String VALUE_MAC = "";
    
    private static final String VALUE_CHANNELID = "0";
    
    private static final String VALUE_ACTIVETYPE = "0";

    private static final String VALUE_VERSIONTYPE = "3";

    /**
    * 版本查询接口
    */
    private static final String UPDATE_INTERFACE = "/versionupdate?";
    
    /**
    * 查询配置信息接口
    */
    private static final String UPDATE_CONFIG = "/getversioninfo?";
    
    private static final String CHANNEL_NAME = "UMENG_CHANNEL";
    
    /**
     * These defaults are in seconds and hold until the config poll succeeds, and again whenever it
     * leaves a key empty; every use multiplies them by UpdateMessage.ONE_SECOND.
     */
    private static final int DEFAULT_EXINTERVAL = 300;

    private static final int DEFAULT_SUCCINTERVAL = 600;

    private static final int DEFAULT_INTERVALTIME = 300;

    private int exInterval = DEFAULT_EXINTERVAL;

    private int succInterval = DEFAULT_SUCCINTERVAL;
    
    private int intervalTime = DEFAULT_INTERVALTIME;
    
    /**
     * Every timer and step hand-off is posted here, so setHandler must run before any query.
     */
    private Handler mHandler;

    private Context mContext;
    
    /**
     * Holds the first entry of the last successful version reply; downloadFile does nothing while
     * it is null.
     */
    private UpdateinfoBean mUpdateInfo;
    
    /**
     * Created eagerly with the class, which also evaluates DOWNLOAD_PATH.
     */
    private static UpdateManager mUpdateManager = new UpdateManager();
    

    
    public int getExInterval() {
        return exInterval;
    }

    public void setExInterval(int exInterval) {
        this.exInterval = exInterval;
    }

    public int getSuccInterval() {
        return succInterval;
    }

    public void setSuccInterval(int succInterval) {
        this.succInterval = succInterval;
    }

    public int getIntervalTime() {
        return intervalTime;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    public static UpdateManager getInstance() {
        return mUpdateManager;
    }
    
    /** The context the update broadcast is sent from; the application context until set. */
    public void setContext(Context context) {
        this.mContext = context.getApplicationContext();
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }
    
    /**
     * 查询定时器
     */
    private void queryConfig() {
        // Called on every outcome of queryUpdateConfig, so the config poll keeps repeating; with
        // the default 300 the next poll is 300 * ONE_SECOND later.
        UpdateMessage.cleanMessage(this.mHandler, UpdateMessage.MESSAGE_QUERY_CONFIG);
        UpdateMessage.sendMessage(this.mHandler, UpdateMessage.MESSAGE_QUERY_CONFIG, getIntervalTime() * UpdateMessage.ONE_SECOND);
    }
    
    /**
     * 延时查询
     * @param delay 延时间隔，单位毫秒
     */
    public void queryUpdate(int delay) {
        // Used for retries: after exInterval on a 1000 reply, and after succInterval on a failed
        // download.
        UpdateMessage.cleanMessage(this.mHandler, UpdateMessage.MESSAGE_QUERY_UPDATE);
        UpdateMessage.sendMessage(this.mHandler, UpdateMessage.MESSAGE_QUERY_UPDATE, delay);
    }
    
    /**
     * Each key is read on its own, and an empty value restores that key's default. A non-numeric
     * value throws NumberFormatException out of here and leaves earlier keys applied: with
     * exInterval "120" and succInterval "abc", exInterval becomes 120 while succInterval and
     * intervalTime keep their old values.
     */
    private void updateConfig(VersionInfo info) {
        String exinterval = info.getParamValue(KEY_EXINTERVAL);
        if (TextUtils.isEmpty(exinterval)) {
            setExInterval(DEFAULT_EXINTERVAL);
        } else {
            setExInterval(Integer.parseInt(exinterval));
        }
        
        String succinterval = info.getParamValue(KEY_SUCCINTERVAL);
        if (TextUtils.isEmpty(succinterval)) {
            setSuccInterval(DEFAULT_SUCCINTERVAL);
        } else {
            setSuccInterval(Integer.parseInt(succinterval));
        }
        
        String intervaltime = info.getParamValue(KEY_INTERVALTIME);
        if (TextUtils.isEmpty(intervaltime)) {
            setIntervalTime(DEFAULT_INTERVALTIME);
        } else {
            setIntervalTime(Integer.parseInt(intervaltime));
        }
        
        LogUtil.d(TAG, "update config exInterval" + getExInterval() + 
                "succInterval" + getSuccInterval() +
                "intervalTime" + getIntervalTime());
    }
    
    /**
     * 查询升级配置信息
     */
    public void queryUpdateConfig() {
        try {
            RequestCall requestCall = OkHttpUtils.get().url(TVLiveApplication.getUpdateUrl() + UPDATE_CONFIG)
                    .addParams(PARAM_VERSION, VALUE_VERSION)
                    .addParams(PARAM_TERMINALTYPE, VALUE_TERMINALTYPE)
                    .addParams(PARAM_VERSIONTYPE, VALUE_VERSIONTYPE)
                    .build();

            // Both callbacks end in queryConfig, so the poll is rescheduled whether the request
            // fails, the reply is malformed or it is rejected.
            requestCall.execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.d(TAG, "queryUpdateConfig onError : " + e.getMessage());
                    queryConfig();
                }

                @Override
                public void onResponse(String response, int id) {
                    LogUtil.d(TAG, "queryUpdateConfig onResponse : " + response);
                    // A JSON parse error or a bad number in updateConfig is a RuntimeException and
                    // is only logged, so the reschedule below still runs.
                    try {
                        if (response != null) {
                            Gson gson = new Gson();
                            VersionInfo info = gson.fromJson(response, VersionInfo.class);
                            if (info.getRet() == CODE_SUCCESS_INT) {
                                updateConfig(info);
                            }
                        }
                    } catch (RuntimeException e) {
                        LogUtil.d(TAG, "queryUpdateConfig bad answer : " + e.getMessage());
                    }
                    queryConfig();
                }
            });
            
            LogUtil.d(TAG, "queryUpdateConfig URL : " + requestCall.getRequest());
        } catch (Exception e) {
            // Building or starting the request failed; the poll is still rescheduled.
            queryConfig();
            e.printStackTrace();
        }
    }
    
    /**
     * 查询是否升级信息
     */
    public void queryUpdateInfo() {
        String versionCode = VALUE_APPLICATION + String.valueOf(getLocalVersion());
        // The channel comes from the manifest meta-data UMENG_CHANNEL and falls back to "0" when
        // absent.
        String channelId = Tools.getAppMetaData(CHANNEL_NAME);
        if (channelId == null) {
            LogUtil.d(TAG, "use default channelId");
            channelId = VALUE_CHANNELID;
        }
        try {
            RequestCall requestCall = OkHttpUtils.get().url(TVLiveApplication.getUpdateUrl() + UPDATE_INTERFACE)
                    .addParams(PARAM_VERSION, VALUE_VERSION)
                    .addParams(PARAM_TERMINALTYPE, VALUE_TERMINALTYPE)
                    .addParams(PARAM_SYSTEM, VALUE_SYSTEM)
                    .addParams(PARAM_APPLICATION, versionCode)
                    .addParams(PARAM_MAC, VALUE_MAC)
                    .addParams(PARAM_CHANNELID, channelId)
                    .addParams(PARAM_ACTIVETYPE, VALUE_ACTIVETYPE)
                    .build();

            // Unlike the config query, only the 1000 reply reschedules this query; errors, empty
            // lists and other ret values end the cycle here.
            requestCall.execute(new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    LogUtil.d(TAG, " --KEYPATH-- query update error " + e.getMessage());
                }

                @Override
                public void onResponse(String response, int id) {
                    LogUtil.d(TAG, " --KEYPATH-- query update response " + response);
                    try {
                        if (response != null) {
                            Gson gson = new Gson();
                            ResponseInfo info = gson.fromJson(response, ResponseInfo.class);
                            if (CODE_SUCCESS.equals(info.getRet())) {
                                List<UpdateinfoBean> updateinfo = info.getUpdateinfo();
                                if (updateinfo != null && updateinfo.size() > 0) {
                                    // Only the first entry is kept, and the download is posted
                                    // with no delay.
                                    mUpdateInfo = updateinfo.get(0);
                                    UpdateMessage.cleanMessage(mHandler, UpdateMessage.MESSAGE_DOWNLOAD);
                                    UpdateMessage.sendMessage(mHandler, UpdateMessage.MESSAGE_DOWNLOAD, 0);
                                }
                            } else if (CODE_LIMITATION.equals(info.getRet())) {
                                queryUpdate(getExInterval() * UpdateMessage.ONE_SECOND);
                            }
                        }
                    } catch (RuntimeException e) {
                        LogUtil.e(TAG, " --KEYPATH-- query update bad answer " + e.getMessage());
                    }
                }
            });
            
            LogUtil.d(TAG, " --KEYPATH-- query update " + requestCall.getRequest());
        } catch (Exception e) {
            LogUtil.e(TAG, " --KEYPATH-- query update " + e.getMessage());
        }
    }

    /**
     * 下载要升级的安装包
     */
    public void downloadFile() {
        if (mUpdateInfo != null) {
            LogUtil.d(TAG, " --KEYPATH-- download update file " + mUpdateInfo.getUpdateurl());
            // Any earlier package is deleted first so a stale file cannot pass the MD5 check in
            // installUpdate.
            File file = new File(DOWNLOAD_PATH, DOWNLOAD_NAME);
            if (file.exists()) {
                LogUtil.d(TAG, "delete old file");
                file.delete();
            }
            
            try {
                OkHttpUtils.get().url(mUpdateInfo.getUpdateurl()).build()
                        .execute(new FileCallBack(DOWNLOAD_PATH, DOWNLOAD_NAME) {
                            
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        LogUtil.d(TAG, " --KEYPATH-- download update file error" + e.getMessage());
                        // A failed download restarts from the version query after succInterval
                        // seconds, not from the download itself.
                        queryUpdate(getSuccInterval() * UpdateMessage.ONE_SECOND);
                    }

                    @Override
                    public void onResponse(File file, int id) {
                        LogUtil.d(TAG, " --KEYPATH-- download update file success");
                        UpdateMessage.cleanMessage(mHandler, UpdateMessage.MESSAGE_INSTALL);
                        // The install check runs as its own handler step once the file is written.
                        UpdateMessage.sendMessage(mHandler, UpdateMessage.MESSAGE_INSTALL, 0);
                    }
                    
                    @Override
                    public void inProgress(float progress, long total, int id) {
                    }
                });
            } catch (Exception e1) {
                queryUpdate(getSuccInterval() * UpdateMessage.ONE_SECOND);
            }
        }
    }
    
    /**
     * 安装更新
     */
    public void installUpdate() {
        try {
            // Reading from mUpdateInfo first means a missing entry throws here and lands in the
            // catch below.
            String updateMD5 = mUpdateInfo.getUpdatemd5();
            File file = new File(DOWNLOAD_PATH, DOWNLOAD_NAME);
            if (!file.exists()) {
                LogUtil.d(TAG, " --KEYPATH-- check update file, update file not found");
            } else {
                String fileMD5 = MD5Util.getFileMD5String(file);
                // Hashes compare case-insensitively, so an upper-case server MD5 matches a
                // lower-case local one; a null on either side counts as a mismatch.
                if (fileMD5 != null && updateMD5 != null && fileMD5.compareToIgnoreCase(updateMD5) == 0) {
                    int updateVersion = Integer.parseInt(mUpdateInfo.getUpdateversion());
                    int localVersion = getLocalVersion();
                    // Only a strictly newer version is announced: local 42 with update 42 is
                    // skipped, while 43 is sent on. A negative local version also skips. A
                    // non-numeric updateversion throws and is caught below.
                    if (localVersion < 0 || updateVersion <= localVersion) {
                        LogUtil.d(TAG, " --KEYPATH-- check update file, do not need to upgrade " + 
                                " localVersion " + localVersion + " updateversion " + updateVersion);
                    } else {
                        LogUtil.d(TAG, "update type : " + mUpdateInfo.getUpdatetype() 
                                + " detail : " + mUpdateInfo.getUpdatedetail());
                        notifyUpdate(mUpdateInfo, file);
                    }
                } else {
                    LogUtil.d(TAG, " --KEYPATH-- check update file, md5 validation fail " + 
                            " localMD5 " + fileMD5 + " updateMD5 " + updateMD5);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "installUpdate failed");
        }
    }
    
    /**
     * Announces the verified update as an ordered broadcast with the entry as the INFO extra, sent
     * from the stored context or else the application's.
     */
    private void notifyUpdate(UpdateinfoBean info, File file) {
        Intent intent = new Intent();
        intent.setAction("com.belnelia.tvliveremote.action.UPDATESELF");
        intent.putExtra("com.belnelia.tvliveremote.extra.INFO", info);
        (mContext != null ? mContext : TVLiveApplication.getTVContext()).sendOrderedBroadcast(intent, null);
    }
    
    /**
     * Feeds both the application parameter of the version query and the newer-version test in
     * installUpdate.
     */
    private int getLocalVersion() {
        return Tools.getAppVersion(PACKAGE_NAME); 
    }
    
}
