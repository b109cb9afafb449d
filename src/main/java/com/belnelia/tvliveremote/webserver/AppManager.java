/*
 * Queues APK downloads requested by a remote client, installs each finished APK through the system
 * installer, starts uninstalls, and reports every stage back to that client as a JSON message sent
 * over a TCP socket. sendDownloadMsg either installs an existing APK at once or appends a
 * DownloadInfo to downloadList, and only the first request while idle starts the chain. The chain
 * runs downloadNextOrExit, then a message on the work thread, then downloadApp, then the HTTP
 * callbacks on the main thread. Those callbacks then call installApp or notifyDownloadFail, and
 * both loop back to downloadNextOrExit with the list head. installMap and uninstallMap record
 * start times that checkRunnable polls every minute to raise timeout alarms, and startCheck must
 * be called once to begin that polling.
 */
package com.belnelia.tvliveremote.webserver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.jsonbeen.CallbackInfo;
import com.belnelia.tvliveremote.jsonbeen.DownloadInfo;
import com.belnelia.tvliveremote.service.BusinessService;
import com.belnelia.tvliveremote.utils.Constants;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.SPUtil;
import com.belnelia.tvliveremote.utils.Tools;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.Request;

public class AppManager {

    private static final String TAG ="AppManager";

    /**
     * Message code handled by AppHandler to start downloading the DownloadInfo carried in msg.obj.
     */
    private static final int MSG_DOWNLOAD_APP = 0x1;

    /**
     * Message code handled by AppHandler to write msg.obj bytes to a socket whose host and port
     * travel in the message Bundle.
     */
    private static final int MSG_SEND_SOCKET = 0x7;

    /**
     * Used twice in milliseconds: as the polling period of checkRunnable and as the age past which
     * an install or uninstall entry counts as timed out.
     */
    public static final int DELAY_CHECK = 60 * 1000;

    /**
     * Main-looper handler; download callbacks, delayed failure handling and the periodic check all
     * run here.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Single background thread, so socket sends and download starts are processed one at a time in
     * the order they were queued.
     */
    private static HandlerThread workThread = new HandlerThread("work");

    static {
        // Static initialisers run in textual order, so the thread is started here before
        // getLooper() is called for mWorkHandler below; an unstarted HandlerThread has no looper
        // to hand out.
        workThread.start();
    }

    private static Handler mWorkHandler = new AppHandler(workThread.getLooper());

    /**
     * Package name to the millisecond time its install screen was launched; checkRunnable removes
     * entries older than DELAY_CHECK and raises alarm 3006.
     */
    public static Map<String, Long> installMap = new ConcurrentHashMap<>();
    /**
     * Package name to the time its uninstall screen was launched; entries older than DELAY_CHECK
     * are dropped with alarm 3007.
     */
    public static Map<String, Long> uninstallMap = new ConcurrentHashMap<>();

    /**
     * Last known percent per package: 0 to 100 from inProgress, 100 when the APK already existed,
     * and -1 after a failure; onResponse requires at least 99 before installing.
     */
    private static HashMap<String,Float> progressMap = new HashMap<>();

    /**
     * Pending downloads in request order; the entry at index 0 is the next one started, and
     * entries leave only after install or failure.
     */
    private static List<DownloadInfo> downloadList = new ArrayList<>();
    /**
     * Gate that keeps sendDownloadMsg from starting a second chain while one is running; reset
     * before each downloadNextOrExit call from the completion and failure paths.
     */
    private static boolean isDownloading = false;

    /**
     * 发送安装APK的消息
     */
    public static void sendDownloadMsg(final String clientIP, final String url, final String packageName,
            final String appName, final boolean isWaitforPlay, final String iconUrl, final String sessionId) {

        //先判断安装包是否存在，不存在则直接下载
        final File file = new File(Constants.DOWNLOAD_APP_PATH + packageName+".apk");
        // Rejects package names that would resolve outside the download directory, for example
        // names with ../ segments, before any file is read or written.
        if (!isInDownloadDir(file)) {
            LogUtil.d(TAG, " apk file path is outside download dir, return ");
            return;
        }
        if (file.exists()) {
            // The existing-file path skips the queue entirely, reporting full progress and
            // installing on the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogUtil.d(TAG, " apk file is exists, start install ");
                    progressMap.put(packageName,100.0f);
                    BusinessService.updateFloatProgress(99);
                    DownloadInfo downloadInfo = new DownloadInfo();
                    downloadInfo.setAppName(appName);
                    downloadInfo.setPackageName(packageName);
                    downloadInfo.setUrl(url);
                    downloadInfo.setIconUrl(iconUrl);
                    installApp(clientIP, file,downloadInfo);
                }
            });
        } else {
            // Deduplication compares package names only and is skipped for an empty name, so two
            // empty-name requests are both queued.
            LogUtil.d(TAG, " apk file is not exists, start download ");
            //安装包不存在，去下载，每次添加任务都加入队列中，重复的不加
            if (downloadList != null && downloadList.size() > 0) {
                for (int i=0;i< downloadList.size();i++) {
                    if (!TextUtils.isEmpty(packageName)&&packageName.equals(downloadList.get(i).getPackageName())) {
                        LogUtil.d(TAG, " "+appName + " is in downloadList return");
                        return;
                    }
                }
            }
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.setAppName(appName);
            downloadInfo.setPackageName(packageName);
            downloadInfo.setUrl(url);
            downloadInfo.setIconUrl(iconUrl);
            // The entry is queued even when a chain is already running; that chain reaches it
            // through downloadNextOrExit after earlier entries finish or fail.
            downloadList.add(downloadInfo);
            // Only the first request while idle passes its own info directly; later ones wait in
            // the list.
            if (!isDownloading) {
                isDownloading = true;
                downloadNextOrExit(downloadInfo, clientIP);
            }

        }
    }

    /**
     * Canonicalises both paths, resolving symlinks and . or .. segments, then walks the target's
     * ancestors upward looking for the base directory. A target sitting directly in the base has
     * the base as its first parent and passes; one climbing above it never meets the base.
     */
    private static boolean isInDownloadDir(File file) {
        try {
            File base = new File(Constants.DOWNLOAD_APP_PATH).getCanonicalFile();
            File target = file.getCanonicalFile();
            for (File parent = target.getParentFile(); parent != null; parent = parent.getParentFile()) {
                if (parent.equals(base)) {
                    return true;
                }
            }
        } catch (IOException e) {
            LogUtil.e(TAG, e.getMessage());
        }
        // Also reached when canonicalisation throws, so an unresolvable path counts as outside.
        return false;
    }

    /**
     * 调起系统的安装界面
     * @param clientIP ip
     */
    private static boolean installApp(String clientIP, File apkFile, DownloadInfo info) {

        // Never changed below, so the method returns true whenever both arguments are non-null,
        // even if a later step throws.
        boolean startResult = true;

        if (apkFile == null||info == null) {
            LogUtil.d(TAG, " install app param is null , return ");
            return false;
        }
        // Recording the time before launching lets checkRunnable flag an install that has not been
        // removed from the map within DELAY_CHECK.
        try {
            //将安装包添加到map中，记录开始安装的时间
            installMap.put(info.getPackageName(),System.currentTimeMillis());

            File fileTemp = new File(Constants.DOWNLOAD_APP_PATH);
            // Directory and APK become readable and executable by everyone but writable only by
            // the owner, so the installer process can open the file.
            fileTemp.setReadable(true, false);
            fileTemp.setWritable(true, true);
            fileTemp.setExecutable(true, false);//设置权限
            apkFile.setReadable(true, false);
            apkFile.setWritable(true, true);
            apkFile.setExecutable(true, false);
            // While another download is still running, the float window stays visible to show its
            // progress.
            if (!isDownloading) {
                BusinessService.showFloatWindow(View.GONE, null, null, 0);
            }

            //安装包开始安装回调上层
            CallbackInfo callbackInfo = new CallbackInfo();
            callbackInfo.setAction("startInstall.callback");
            callbackInfo.setPackageName(info.getPackageName());
            Gson gson = new Gson();
            String callbackString = gson.toJson(callbackInfo);
            // The client listens on the port stored under server_port, defaulting to 10100; the
            // same lookup is repeated by every callback sender.
            int port = SPUtil.getInstance().getInt("server_port", 10100);
            sendSocketData(clientIP, callbackString.getBytes(), port);

            // Opens the system package installer for the file; NEW_TASK is needed because the
            // launch comes from an application context.
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            TVLiveApplication.getTVContext().startActivity(intent);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }

        return startResult;
    }

    /**
     * 卸载APK
     */
    public static void uninstallApp(String packageName) {
        //将卸载的应用保存到卸载map中，做卸载超时
        uninstallMap.put(packageName,System.currentTimeMillis());
        // The package: scheme URI tells ACTION_DELETE which app to remove; the time stored above
        // is what checkRunnable later compares against.
        Uri packageURI = Uri.parse("package:" + packageName);
        //创建Intent意图
        Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
        //设置Intent标签
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        //执行卸载程序
        TVLiveApplication.getTVContext().startActivity(intent);
    }

    /**
     * 在此处发送socket，将数据回调给上层
     */
    public static void sendSocketData(String destUrl, byte[] data, int port) {

        // Only queues the send; the connection and write happen on the work thread, so callers on
        // the main thread never block on the network.
        Message msg = Message.obtain();
        msg.obj = data;
        msg.what = MSG_SEND_SOCKET;
        Bundle bundle = new Bundle();
        bundle.putString("destUrl", destUrl);
        bundle.putInt("port", port);
        msg.setData(bundle);
        mWorkHandler.sendMessage(msg);
    }

    /**
     * Runs on the work thread from AppHandler, but the HTTP request is posted to the main looper
     * so all callbacks and shared collections are touched there.
     */
    private static void downloadApp(final String clientIP,final String url, final String packageName, final String appName) {

        // An empty URL fails immediately, which also removes the entry and moves the chain on
        // after the two-second failure delay.
        if (TextUtils.isEmpty(url)) {
            LogUtil.d(TAG, " url is null return");
            notifyDownloadFail(clientIP, packageName, appName);
            return;
        }
        isDownloading = true;

        DownloadInfo info = new DownloadInfo();
        info.setAppName(appName);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                String destFileDir = Constants.DOWNLOAD_APP_PATH;
                try {
                    // Downloads to packageName.apk_record first, so a partial file never carries
                    // the .apk name that sendDownloadMsg treats as ready to install.
                    OkHttpUtils.get()
                            .url(url)
                            .build()
                            .execute(new FileCallBack(destFileDir, packageName + ".apk_" + "record") {
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    LogUtil.e(TAG, " download onError " + e.getMessage());
                                    // deleteInstallFile removes the .apk name or install.apk, not
                                    // the .apk_record temp file.
                                    deleteInstallFile(packageName);
                                    notifyDownloadFail(clientIP,packageName, appName);
                                    // Timeouts are only logged and reported to the client; any
                                    // other error also raises service alarm 3001.
                                    if (!(e instanceof SocketTimeoutException)) {
                                        Tools.reportServiceAlarm(e, "3001", "1");
                                    }
                                }

                                // Renames the temp file to packageName.apk, then installs only if
                                // the recorded progress reached 99. For example, a last fraction
                                // of 0.995 stores 99.5 and passes, while a download with no
                                // progress events has no map entry and is treated as failed.
                                @Override
                                public void onResponse(File file, int id) {
                                    LogUtil.d(TAG, " download success");
                                    File f = new File(Constants.DOWNLOAD_APP_PATH + packageName + ".apk");
                                    boolean success = file.renameTo(f);//重命名命名将record的文件改为普通的apk
                                    LogUtil.d(TAG, " renameFlag : " + success);

                                    if (success) {
                                        LogUtil.d(TAG, " download progress : "+progressMap.get(packageName));
                                        if(progressMap.containsKey(packageName)
                                                && progressMap.get(packageName)>=99.0f
                                        ){
                                            if(f!=null) {
                                                LogUtil.d(TAG, " download success filePath : "+f.getPath());
                                                BusinessService.updateFloatProgress(99);
                                            }
                                            LogUtil.d(TAG, " downloadList size : "+downloadList.size());
                                            if (downloadList != null && downloadList.size() > 0) {
                                                isDownloading = false;
                                                DownloadInfo needRemove = null;
                                                // Keeps the last matching entry; the install uses
                                                // its stored app name, URL and icon.
                                                for(int i=0;i< downloadList.size();i++){
                                                    if (!TextUtils.isEmpty(packageName)&&packageName.equals(downloadList.get(i).getPackageName())) {
                                                        needRemove = downloadList.get(i);
                                                    }
                                                }
                                                if (needRemove != null) {
                                                    LogUtil.d(TAG, "-- install app["+needRemove.getPackageName()+"] and remove from downloadList");
                                                    // Install is launched before the entry is removed,
                                                    // so installApp still sees the queue state but
                                                    // isDownloading is already false, which hides the
                                                    // float window.
                                                    installApp(clientIP, f, needRemove);
                                                    downloadList.remove(needRemove);
                                                }
                                                // Passing null makes downloadNextOrExit take the new
                                                // head of the list, or do nothing if the list is
                                                // empty.
                                                downloadNextOrExit(null, clientIP);
                                            }
                                        }else{
                                            // A completed file with too little recorded progress
                                            // is deleted so a later request downloads it again
                                            // instead of installing it.
                                            if(f!=null) {
                                                if(f.exists()){
                                                    f.delete();
                                                }
                                            }
                                            notifyDownloadFail(clientIP,packageName, appName);
                                        }

                                    } else {
                                        // Rename failure clears the gate here, and
                                        // notifyDownloadFail later starts the next entry.
                                        isDownloading = false;
                                        notifyDownloadFail(clientIP, packageName, appName);
                                    }
                                }

                                @Override
                                public void inProgress(float progress, long total, int id) {
                                    // Negative values are ignored; otherwise a fraction is scaled
                                    // to percent, for example 0.4237 becomes 42.37 and displays as
                                    // 42.
                                    if (progress < 0) {
                                        return;
                                    }
                                    // The display is capped at 99 so 100 is only shown by the
                                    // existing-file path; the uncapped value is stored for the
                                    // check in onResponse.
                                    float finalprogress = progress * 100;
                                    if(finalprogress <= 99){
                                        BusinessService.updateFloatProgress((int)(finalprogress));
                                    }else{
                                        BusinessService.updateFloatProgress(99);
                                    }
                                    progressMap.put(packageName,finalprogress);
                                }

                                @Override
                                public void onBefore(Request request, int id) {
                                    LogUtil.d(TAG, " download start");
                                    // Set again here because this callback marks the real start of
                                    // the transfer for the float window and the client.
                                    isDownloading = true;
                                    BusinessService.startDownload(appName);

                                    //开始下载通知上层
                                    CallbackInfo callbackInfo = new CallbackInfo();
                                    callbackInfo.setAction("startDownload.callback");
                                    callbackInfo.setPackageName(packageName);
                                    Gson gson = new Gson();
                                    String strResponse = gson.toJson(callbackInfo);
                                    int port = SPUtil.getInstance().getInt("server_port", 10100);
                                    sendSocketData(clientIP, strResponse.getBytes(), port);
                                }
                            });

                } catch (Exception e) {
                    // Reached only if building or enqueuing the request throws; the gate is
                    // cleared but no failure callback or next-start happens on this path.
                    isDownloading = false;
                    Tools.reportServiceAlarm(e, "3001", "1");
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * 删除安装文件
     */
    private static void deleteInstallFile(String packageName) {
        // Falls back to a shared install.apk only when the package-specific file is absent.
        File f = new File(Constants.DOWNLOAD_APP_PATH + packageName + ".apk");
        if (f.exists()) {
            LogUtil.d(TAG, " delete file : " + Constants.DOWNLOAD_APP_PATH + packageName + ".apk");
            f.delete();
        } else {
            File installFile = new File(Constants.DOWNLOAD_APP_PATH + "install.apk");
            if (installFile.exists()) {
                LogUtil.d(TAG, " delete file install.apk ");
                installFile.delete();
            }
        }
    }


    /**
     * Marks progress -1 and shows the error in the float window at once, then waits two seconds on
     * the main looper so the message stays readable before the window is hidden and the client is
     * told.
     */
    private static void notifyDownloadFail(final String clientIP, final String packageName, final String appName ) {
        progressMap.put(packageName,-1.0f);
        BusinessService.showFloatWindow(View.VISIBLE, appName, TVLiveApplication.getTVContext().getString(R.string.download_error), 0);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BusinessService.showFloatWindow(View.GONE, null, null, 0);//不展示悬浮框

                CallbackInfo callbackInfo = new CallbackInfo();
                callbackInfo.setAction("downloadFailed.callback");
                callbackInfo.setPackageName(packageName);
                Gson gson = new Gson();
                String strResponse = gson.toJson(callbackInfo);
                int port = SPUtil.getInstance().getInt("server_port", 10100);
                sendSocketData(clientIP, strResponse.getBytes(), port);

                // Removes only the first entry with the same package name, so one failure drops
                // one queued request.
                if (downloadList != null && downloadList.size() > 0) {
                    for (int i = 0; i < downloadList.size(); i++) {
                        if (TextUtils.equals(packageName, downloadList.get(i).getPackageName())) {
                            downloadList.remove(i);//此处直接移除失败的安装任务
                            break;
                        }
                    }
                    // Gate reset and next-start happen only when the list was non-empty at this
                    // point; with an empty list isDownloading keeps its prior value.
                    isDownloading = false;
                    downloadNextOrExit(null, clientIP);
                }
            }
        }, 2000);
    }

    /**
     * An explicit object is used when given; with null the list head is used, and with null and an
     * empty list no message is sent and the chain stops.
     */
    private static void downloadNextOrExit(Object object, String clientIP) {
        if ((object != null || downloadList.size() > 0)) {
            Message msg = Message.obtain();
            // The head is read but not removed; removal happens in the completion or failure path,
            // so a stalled download keeps the queue from advancing.
            msg.obj = object == null ? downloadList.get(0) : object;
            msg.what = MSG_DOWNLOAD_APP;
            Bundle bundle = new Bundle();
            bundle.putString("clientIP", clientIP);
            msg.setData(bundle);
            AppManager.mWorkHandler.sendMessage(msg);
        }
    }

    /**
     * Removing first keeps only one pending check, so calling this repeatedly restarts the
     * one-minute countdown instead of stacking checks.
     */
    public static void startCheck(){
        mHandler.removeCallbacks(checkRunnable);
        mHandler.postDelayed(checkRunnable,DELAY_CHECK);
    }
    static private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            // With no install, uninstall or queued download outstanding, the service goes back to
            // the foreground; AppHandler calls stopForeground on every work message.
            if(uninstallMap.isEmpty()&&installMap.isEmpty()&&downloadList.isEmpty()){
                Tools.startForeground();
            }
            long nowTimeMillis = System.currentTimeMillis();
            if(!uninstallMap.isEmpty()){
                // ConcurrentHashMap key-set iterators support remove while iterating, so expired
                // entries are dropped in place. For example, an entry started 61 000 ms ago
                // exceeds 60 000 and is reported.
                Set<String> pkgNames = uninstallMap.keySet();
                Iterator<String> iterator = pkgNames.iterator();
                while (iterator.hasNext()){
                    String pkgName = iterator.next();
                    long start = uninstallMap.get(pkgName);
                    if((nowTimeMillis - start)>DELAY_CHECK){
                        iterator.remove();
                        Tools.reportServiceAlarm(null,"3007","1");
                    }
                }
            }
            if(!installMap.isEmpty()){
                Set<String> pkgNames = installMap.keySet();
                Iterator<String> iterator = pkgNames.iterator();
                while (iterator.hasNext()){
                    String pkgName = iterator.next();
                    long start = installMap.get(pkgName);
                    if((nowTimeMillis - start)>DELAY_CHECK){
                        iterator.remove();
                        Tools.reportServiceAlarm(null,"3006","1");
                    }
                }
            }
            // Reschedules itself on the main looper, so the check keeps running every DELAY_CHECK
            // once started.
            mHandler.removeCallbacks(checkRunnable);
            mHandler.postDelayed(checkRunnable,DELAY_CHECK);
        }
    };

    static class AppHandler extends Handler {
        public AppHandler(Looper looper) {
            super(looper);
        }

        /**
         * Runs on the single work thread, so queued sends and download starts run one at a time in
         * posting order.
         */
        @Override
        public void handleMessage(Message msg) {
            // Every work message, including socket sends, calls stopForeground before it is
            // handled.
            Tools.stopForeground();
            switch (msg.what) {
                case MSG_DOWNLOAD_APP:
                    LogUtil.d(TAG, " MSG_DOWNLOAD_APP");
                    String clientIP = msg.getData().getString("clientIP");
                    DownloadInfo info = (DownloadInfo) msg.obj;
                    if (info != null) {
                        downloadApp(clientIP, info.getUrl(), info.getPackageName(), info.getAppName());
                    } else {
                        LogUtil.d(TAG, " download info is null ");
                    }
                    LogUtil.d(TAG, " MSG_DOWNLOAD_APP end ");
                    break;
                case MSG_SEND_SOCKET:
                    String destUrl = msg.getData().getString("destUrl");
                    int port = msg.getData().getInt("port");
                    byte[] data = (byte[]) msg.obj;
                    Socket socket = null;
                    DataOutputStream outputStream = null;
                    // Opens one connection per message, writes the raw JSON bytes without framing
                    // and closes it, so the client sees each callback as one whole connection.
                    try {
                        socket = new Socket(destUrl, port);
                        outputStream = new DataOutputStream(socket.getOutputStream());
                        outputStream.write(data);
                        outputStream.flush();
                    } catch (Exception e) {
                        // Any exception, not only a timeout, is logged under this message and the
                        // callback is dropped without retry.
                        LogUtil.d(TAG, destUrl + " socket time out");
                    } finally {
                        // Stream and socket are closed separately so a failure closing one still
                        // lets the other close.
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                                LogUtil.e(TAG,e.getMessage());
                            }
                        }

                        if (socket != null) {
                            try {
                                socket.close();
                            } catch (IOException e) {
                                LogUtil.e(TAG,e.getMessage());
                            }
                        }
                    }
                    break;
            }
        }
    }
}
