/*
 * Parses the serverConfig answer with Gson and hands it to TVLiveApplication.applyConfig only when
 * its datas and their paramInfoList are both present. Every other outcome clears
 * TVLiveApplication.iepgRequested.
 */
package com.belnelia.tvliveremote;

import com.belnelia.tvliveremote.jsonbeen.ConfigInfoBean;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Answer of the IEPG serverConfig request: takes the server addresses from it. A failed or
 * unreadable answer lets the next getQrCodeUrl ask again.
 */
class IepgConfigCallback extends StringCallback {

    private static final String TAG = "IepgConfigCallback";

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtil.info(TAG, " --KEYPATH-- iepg config error : " + e.getMessage());
        TVLiveApplication.iepgRequested = false;
    }

    @Override
    public void onResponse(String response, int id) {
        LogUtil.info(TAG, " --KEYPATH-- iepg config : " + response);
        // Stays null when Gson throws or, for an empty body, returns null, so the single check
        // below covers both unreadable and missing answers.
        ConfigInfoBean configInfo = null;
        try {
            configInfo = new Gson().fromJson(response, ConfigInfoBean.class);
        } catch (Exception e) {
            LogUtil.info(TAG, " iepg config not readable : " + e.getMessage());
        }
        // A missing level anywhere in the nesting counts as a failed answer.
        if (configInfo == null || configInfo.getDatas() == null || configInfo.getDatas().getParamInfoList() == null) {
            TVLiveApplication.iepgRequested = false;
            return;
        }
        TVLiveApplication.applyConfig(configInfo);
    }
}
