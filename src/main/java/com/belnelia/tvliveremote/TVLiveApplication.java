/*
 * Holds app-wide startup and server configuration as static state on the application object.
 * onCreate stores the context and then picks one config source. On the "yaha" channel it reads a
 * local JSON auth file; otherwise it asks the IEPG server for serverConfig, using the address in
 * files/iepg or a default, and starts the DLNA service. Both paths end in applyConfig, which fills
 * the static URL fields and preferences, and an APP_URL entry there starts the player library
 * download. Every static helper reads appContext, so onCreate must run first, and the request
 * flags let each request go out once per process.
 */
package com.belnelia.tvliveremote;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.belnelia.BaseApplication;
import com.belnelia.nmagent.AgentService;
import com.belnelia.tvliveremote.dlna.DlnaService;
import com.belnelia.tvliveremote.jsonbeen.ConfigInfoBean;
import com.belnelia.tvliveremote.update.UpdatePaths;
import com.belnelia.tvliveremote.update.UpdateUrlReceiver;
import com.belnelia.tvliveremote.utils.AppUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.PreferenceHelper;
import com.belnelia.tvliveremote.utils.StatisticsUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

public class TVLiveApplication extends BaseApplication {
    private static final String TAG = "TVLiveApplication";

    /**
     * Assigned at the start of onCreate and null before that, so getAppContext and every helper
     * built on it need the application to exist.
     */
    static Context appContext;
    /**
     * Filled only by applyConfig; they stay "" rather than null until a config arrives.
     */
    static String qrCodeUrl = "";
    static String updateUrl = "";
    static String epgUrl = "";
    static String appUrl = "";
    public static boolean yahaChannel = false;
    /**
     * One-shot guards: each is set to true just before its request is sent and is never reset in
     * this class, so later calls in the same process do nothing, even if the first request failed.
     */
    static boolean adRequested = false;
    static boolean iepgRequested = false;
    private static boolean ready = false;

    /**
     * setWritable(false, false) clears write access for everyone, and setWritable(true, true) then
     * gives it back to the owner only. The directory and the file end up readable and executable
     * by all, so the package installer in another process can open the APK. NEW_TASK is required
     * because startActivity is called on the application context, not on an Activity.
     */
    static void installUpdate() {
        LogUtil.info(TAG, "install update");
        File fileToInstall = new File(UpdatePaths.DOWNLOAD_FILE_PATH, "com.belnelia.tvliveremote.update");
        File fileCatalog = new File(UpdatePaths.DOWNLOAD_FILE_PATH);
        fileCatalog.setReadable(true, false);
        fileCatalog.setWritable(false, false);
        fileCatalog.setWritable(true, true);
        fileCatalog.setExecutable(true, false);
        fileToInstall.setReadable(true, false);
        fileToInstall.setWritable(false, false);
        fileToInstall.setWritable(true, true);
        fileToInstall.setExecutable(true, false);
        Intent it = new Intent();
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.setAction(Intent.ACTION_VIEW);
        it.setDataAndType(Uri.fromFile(fileToInstall), "application/vnd.android.package-archive");
        TVLiveApplication.getAppContext().startActivity(it);
    }

    /**
     * Default display options cache both in memory and on disc and decode as ARGB_8888. The loader
     * uses 4 threads, serves tasks in FIFO order and keeps at most 700 files in its disc cache.
     */
    public static void initImageLoader(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(true)
                .displayer(new SimpleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(options)
                .threadPriority(9)
                .threadPoolSize(4)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .discCacheFileCount(700)
                .build();
        // Initialize ImageLoader with configuration.
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        // Because an initialised singleton is destroyed first, a repeated call replaces the old
        // configuration instead of keeping it.
        ImageLoader.getInstance().init(config);
    }

    /**
     * An empty URL does nothing. Otherwise upgrade_url is cleared first, so getUpgradeUrl returns
     * "" from then on, and any earlier download is deleted. ApkDownloadCallback gets the same
     * directory and file name that installUpdate later opens.
     */
    public static void downloadUpdate(Context context, String updateUrl) {
        LogUtil.info(TAG, " --KEYPATH-- download update file " + updateUrl);
        if(!TextUtils.isEmpty(updateUrl)) {
            setUpgradeUrl("");
            Toast.makeText(context.getApplicationContext(), "\u68c0\u6d4b\u5230\u65b0\u7248\u672c\uff0c\u6b63\u5728\u4e0b\u8f7d\u5347\u7ea7\u5305...", Toast.LENGTH_SHORT).show();
            //先删除旧的文件
            File oldFile = new File(UpdatePaths.DOWNLOAD_FILE_PATH, "com.belnelia.tvliveremote.update");
            if(oldFile.exists()) {
                LogUtil.info(TAG, "delete old file");
                oldFile.delete();
            }

            // An exception thrown while building or queuing the request is only logged; nothing
            // retries the download.
            try {
                OkHttpUtils.get().url(updateUrl).build().
                        execute(new ApkDownloadCallback(UpdatePaths.DOWNLOAD_FILE_PATH, "com.belnelia.tvliveremote.update"));
            } catch (Exception e) {
                LogUtil.d(TAG, e.getMessage());
            }
        }
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * This and getInstance return the same object as getAppContext.
     */
    public static Context getTVContext() { return appContext; }

    public static Context getInstance() { return appContext; }

    /** Older name of the foreground state that ActivityLifecycleTracker keeps. */
    public static void setActivityShown(boolean shown) { ActivityLifecycleTracker.activityShown = shown; }

    /**
     * Runs only when no QR URL is known yet, and repeats onCreate's config load. On the yaha
     * channel the file is read synchronously, so the value may already be set on return. The
     * server request answers later, and requestIepgConfig ignores repeat calls, so this call
     * returns whatever value is current at that moment.
     */
    public static String getQrCodeUrl() {
        if(TextUtils.isEmpty(qrCodeUrl)) {
            String iepgUrl = AppUtil.readFile(TVLiveApplication.getAppContext().getFilesDir() + "/iepg");
            if(TextUtils.isEmpty(iepgUrl)) {
                iepgUrl = "http://iepg.example:8088/iepg";
            }
            if("yaha".equals(AppUtil.getMetaData("UMENG_CHANNEL"))) {
                loadConfigFromAuthFile();
            } else {
                requestIepgConfig(iepgUrl);
            }
        }
        return qrCodeUrl;
    }

    public static String getUpdateUrl() {
        return updateUrl;
    }

    public static String getEpgUrl() {
        return epgUrl;
    }

    public static String getAppUrl() {
        return appUrl;
    }

    /**
     * Kept in preferences under upgrade_url, separate from the static updateUrl that applyConfig
     * fills.
     */
    public static String getUpgradeUrl() {
        return PreferenceHelper.getInstance().getString("upgrade_url", "");
    }

    public static void setUpgradeUrl(String url) {
        PreferenceHelper.getInstance().putString("upgrade_url", url);
    }

    private void startAgentService() {
        Intent i = new Intent();
        i.setClass(this, AgentService.class);
        startService(i);
    }

    private void startPlayerService() {
        Intent intent = new Intent("com.belnelia.player.service");
        // Android 5.0 and later reject implicit service intents, so the action name is turned into
        // an explicit component first.
        intent = AppUtil.getExplicitIntent(this, intent);
        startService(intent);
    }

    private void startDlnaService(){
        Intent i = new Intent();
        i.setClass(this, DlnaService.class);
        startService(i);
    }

    static void initPlayer() {
        LogUtil.info(TAG, " initPlayer : " + AppUtil.getProcessName(getAppContext()));
        // Only the main process, whose name equals the package name, downloads the player library;
        // every other process of the app skips it.
        if("com.belnelia.tvliveremote".equals(AppUtil.getProcessName(getAppContext()))) {
            downloadPlayerSo();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because the file path below and every static helper go through
        // getAppContext.
        appContext = this;

        String iepgUrl = AppUtil.readFile(TVLiveApplication.getAppContext().getFilesDir() + "/iepg");
        if(TextUtils.isEmpty(iepgUrl)) {
            iepgUrl = "http://iepg.example:8088/iepg";
        }
        // The channel meta-data decides the config source. The DLNA service is started only off
        // the yaha channel, while the player and agent services start on both.
        if("yaha".equals(AppUtil.getMetaData("UMENG_CHANNEL"))) {
            loadConfigFromAuthFile();
        } else {
            requestIepgConfig(iepgUrl);
            startDlnaService();
        }
        startPlayerService();
        startAgentService();

        // Statistics get the locally read IEPG address, not the EPG_URL from the server config.
        initStatistics(appContext, iepgUrl);
        new StartupTask(this).start();
        registerActivityCallbacks();
        registerReceiver(new UpdateUrlReceiver(), new IntentFilter(UpdateUrlReceiver.ACTION_UPDATEURL));
    }

    private void registerActivityCallbacks() {
        ActivityLifecycleTracker tracker = new ActivityLifecycleTracker(this);
        registerActivityLifecycleCallbacks(tracker);
    }

    /**
     * Only the main process gets here past the first check, so yahaChannel is assigned only there
     * and stays false in other processes. The event receiver is registered on the context passed
     * in.
     */
    private void initStatistics(Context context, String iepgUrl) {
        if(!"com.belnelia.tvliveremote".equals(AppUtil.getProcessName(this))) {
            return;
        }

        if(!"yaha".equals(AppUtil.getMetaData("UMENG_CHANNEL"))) {
            StatisticsUtil.init(this, iepgUrl);
            StatisticsUtil.start(this);
            StatisticsUtil.setYahaChannel(false);
            yahaChannel = false;
        } else {
            StatisticsUtil.setYahaChannel(true);
            yahaChannel = true;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belnelia.statistics.action.EVENT");
        context.registerReceiver(new StatisticsUtil.EventReceiver(), filter);
    }

    public static void requestIepgConfig(String iepgUrl) {
        // Returns without a request when the address is empty, a request was already sent, or the
        // channel is yaha. The flag is set before execute, so it stays true even if building the
        // request throws.
        if(!TextUtils.isEmpty(iepgUrl) && !iepgRequested) {
            if(!"yaha".equals(AppUtil.getMetaData("UMENG_CHANNEL"))) {
                try {
                    iepgRequested = true;
                    StringBuilder url = new StringBuilder();
                    url.append(iepgUrl).append("/getPram?version=V001&PramName=serverConfig");
                    LogUtil.info(TAG, " --KEYPATH-- init urls from iepg : " + url.toString());
                    OkHttpUtils.get().url(url.toString()).build().
                            execute(new IepgConfigCallback());
                } catch (Exception e) {
                    LogUtil.d(TAG, e.getMessage());
                }
            }
        }
    }

    public static void requestAdInfo(String iepgUrl) {
        if(!TextUtils.isEmpty(iepgUrl) && !adRequested) {
            adRequested = true;
            String requestUrl = iepgUrl + "/getRecommendPoster?queryType=222&terminalType=1";
            try {
                LogUtil.info(TAG, " start request ad info, url : " + requestUrl);
                OkHttpUtils.get().url(requestUrl).build().
                        execute(new AdInfoCallback());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static void downloadPlayerSo() {
        String downloadUrl = getAppUrl() + "listJsonFile.action?fileName=";
        String targetDir = "/data/data/" + getAppContext().getPackageName() + "/";
        try {
            LogUtil.info(TAG, " request so file url : " + downloadUrl + "ijkPlayerSo_k0.8.0.zip");
            OkHttpUtils.get().url(downloadUrl + "ijkPlayerSo_k0.8.0.zip").
                    build().execute(new PlayerSoCallback(targetDir));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a fixed path. A missing file or JSON that doesn't parse is only logged, which leaves
     * every URL field empty. The finally block closes the reader on every path once it was opened.
     */
    private static void loadConfigFromAuthFile() {
        BufferedReader reader = null;
        String filePath = "/tmp/com.zalmevia.cibn/auth.json";
        try {
            LogUtil.info(TAG, " --KEYPATH-- init urls from moui auth file " + filePath);
            reader = new BufferedReader(new FileReader(filePath));
            Gson gson = new Gson();
            ConfigInfoBean configInfo = gson.fromJson(reader, ConfigInfoBean.class);
            applyConfig(configInfo);
        } catch (FileNotFoundException e) {
            LogUtil.info(TAG, filePath + " not found");
        } catch (JsonParseException e) {
            LogUtil.info(TAG, filePath + " is not a config : " + e.getMessage());
        }  finally {
            if(null != reader) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes the server addresses of a serverConfig answer (from the IEPG server or the auth file).
     */
    static void applyConfig(ConfigInfoBean configInfo) {
            // A null answer or a missing list changes nothing. Each entry is matched by key,
            // unknown keys are ignored, and a repeated key overwrites the earlier value.
            if (configInfo != null && configInfo.getDatas() != null && configInfo.getDatas().getParamInfoList() != null) {
                List<ConfigInfoBean.DatasEntity.ParamInfoListEntity> configList =
                        configInfo.getDatas().getParamInfoList();
                for (int i = 0; i < configList.size(); i++) {
                    // qrCodeUrl, updateUrl and appUrl go only to static fields, and the FUC, UMS,
                    // MES, YNM and xmpp values go only to preferences. EPG_URL goes to both,
                    // stored under iepg_url.
                    if("belnelia_app_downpage".equals(configList.get(i).getPramKey())) {
                        qrCodeUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "qrCode request url : " + qrCodeUrl);
                    } else if("APP_UPDATE_URL".equals(configList.get(i).getPramKey())) {
                        updateUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "update request url : " + updateUrl);
                    } else if("EPG_URL".equals(configList.get(i).getPramKey())) {
                        epgUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "epg request url : " + epgUrl);
                        PreferenceHelper.getInstance().putString("iepg_url", epgUrl);
                    } else if("FUC_URL".equals(configList.get(i).getPramKey())) {
                        String fucUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "fuc url : " + fucUrl);
                        PreferenceHelper.getInstance().putString("fuc_url", fucUrl);
                    } else if("APP_URL".equals(configList.get(i).getPramKey())) {
                        // appUrl is assigned before initPlayer runs, because downloadPlayerSo
                        // builds its URL from it during this same loop pass.
                        appUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "app request url : " + appUrl);
                        //根据app URL下载播放器
                        initPlayer();
                    } else if("UMS_URL".equals(configList.get(i).getPramKey())) {
                        String umsUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "ums url : " + umsUrl);
                        PreferenceHelper.getInstance().putString("ums_url", umsUrl);
                    } else if("MES_URL".equals(configList.get(i).getPramKey())) {
                        String mesUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "mes url : " + mesUrl);
                        PreferenceHelper.getInstance().putString("mes_url", mesUrl);
                    } else if("YNM_URL".equals(configList.get(i).getPramKey())) {
                        String ynmUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "ynm url : " + ynmUrl);
                        PreferenceHelper.getInstance().putString("ynm_url", ynmUrl);
                    } else if("xmpp_domain".equals(configList.get(i).getPramKey())) {
                        String xmppDomain = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "xmpp_domain : " + xmppDomain);
                        PreferenceHelper.getInstance().putString("xmpp_domain", xmppDomain);
                    } else if("xmpp_url".equals(configList.get(i).getPramKey())) {
                        String xmppUrl = configList.get(i).getPramValue();
                        LogUtil.info(TAG, "xmpp_url : " + xmppUrl);
                        PreferenceHelper.getInstance().putString("xmpp_url", xmppUrl);
                    }
                }
            }
    }

}
