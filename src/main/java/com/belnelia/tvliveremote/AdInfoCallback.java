/*
 * Handles the start-screen ad answer: the JSON becomes PostersInfo, the first poster's link is
 * downloaded into StoragePaths.adDir, and the saved file is what later starts show. Every failure,
 * whether of the request, the JSON, the answer's status, the link or the download, sets
 * TVLiveApplication.adRequested back to false so that another request can run.
 */
package com.belnelia.tvliveremote;

import android.text.TextUtils;

import com.belnelia.tvliveremote.bean.portal.response.PostersInfo;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.StoragePaths;
import com.google.gson.Gson;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.File;

import okhttp3.Call;

/**
 * Answer of the start-screen ad request (queryType 222): saves the first poster's image as
 * StoragePaths.adDir/com_belnelia_ad.png for the next start, or removes the saved one when there
 * is no ad. A failed request lets the next requestAdInfo ask again.
 */
class AdInfoCallback extends StringCallback {

    private static final String TAG = "AdInfoCallback";

    static final String AD_FILE = "com_belnelia_ad.png";

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtil.info(TAG, " request ad info error : " + e.getMessage());
        TVLiveApplication.adRequested = false;
    }

    @Override
    public void onResponse(String response, int id) {
        LogUtil.info(TAG, " ad info : " + response);
        PostersInfo info;
        try {
            info = new Gson().fromJson(response, PostersInfo.class);
        } catch (Exception e) {
            LogUtil.info(TAG, " ad info not readable : " + e.getMessage());
            TVLiveApplication.adRequested = false;
            return;
        }
        // A null or unsuccessful answer keeps any saved ad, unlike the empty-list case below.
        if (info == null || !info.isSuccess()) {
            TVLiveApplication.adRequested = false;
            return;
        }
        if (info.getPosterList() == null || info.getPosterList().isEmpty()
                || TextUtils.isEmpty(info.getPosterList().get(0).getLink())) {
            // An answer with no usable poster counts as a real no-ad: the old image is removed and
            // adRequested is left unchanged. delete() also logs false when nothing was saved.
            LogUtil.info(TAG, " no ad, delete saved ad : " + new File(StoragePaths.adDir, AD_FILE).delete());
            return;
        }
        // Saved under a temporary name first, so the start screen never shows half an image.
        try {
            OkHttpUtils.get().url(info.getPosterList().get(0).getLink()).build()
                    .execute(new FileCallBack(StoragePaths.adDir, AD_FILE + ".tmp") {
                        @Override
                        public void onError(Call call, Exception e, int id) {
                            LogUtil.info(TAG, " download ad error : " + e.getMessage());
                            TVLiveApplication.adRequested = false;
                        }

                        @Override
                        public void onResponse(File file, int id) {
                            File ad = new File(StoragePaths.adDir, AD_FILE);
                            // The logged result is false when the rename fails; the temporary file
                            // then stays, and adRequested is not reset.
                            LogUtil.info(TAG, " ad saved : " + file.renameTo(ad));
                        }
                    });
        } catch (Exception e) {
            // Reached when the link cannot be turned into a request, for example a malformed
            // address.
            LogUtil.info(TAG, " bad ad address : " + e.getMessage());
            TVLiveApplication.adRequested = false;
        }
    }
}
