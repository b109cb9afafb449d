package com.belnelia.tvliveremote;

import com.belnelia.tvliveremote.utils.LogUtil;
import com.zhy.http.okhttp.callback.FileCallBack;

import java.io.File;

import okhttp3.Call;

/**
 * Download of a pushed update APK; once it is saved the installer is opened on it.
 */
class ApkDownloadCallback extends FileCallBack {

    private static final String TAG = "ApkDownloadCallback";

    ApkDownloadCallback(String destFileDir, String destFileName) {
        super(destFileDir, destFileName);
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtil.info(TAG, " --KEYPATH-- download update file error " + e.getMessage());
    }

    @Override
    public void onResponse(File file, int id) {
        LogUtil.info(TAG, " --KEYPATH-- download update file success " + file);
        TVLiveApplication.installUpdate();
    }
}
