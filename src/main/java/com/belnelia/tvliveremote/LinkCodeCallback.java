/*
 * Handles the link-code answer for TVLiveActivity. A readable, successful answer with a non-empty
 * verifyCode goes into linkCode and makes linkCode and linkName visible. Errors, unreadable bodies
 * and empty codes all go through retry, which puts MSG_REQUEST_LINK_CODE on linkCodeHandler so
 * that LinkCodeHandler calls requestLinkCode again.
 */
package com.belnelia.tvliveremote;

import android.text.TextUtils;
import android.view.View;

import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Answer of the link-code request: shows the code, or asks again after retryIntervalSeconds when
 * the request failed or gave no code.
 */
class LinkCodeCallback extends StringCallback {

    private static final String TAG = "LinkCodeCallback";

    private final TVLiveActivity activity;

    LinkCodeCallback(TVLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtil.d(TAG, " request link code error : " + e.getMessage());
        retry();
    }

    @Override
    public void onResponse(String response, int id) {
        LogUtil.i(TAG, " link code response : " + response);
        LinkCodeInfo info = null;
        try {
            info = new Gson().fromJson(response, LinkCodeInfo.class);
        } catch (Exception e) {
            LogUtil.d(TAG, " link code not readable : " + e.getMessage());
        }
        if (info == null || !info.isSuccess() || TextUtils.isEmpty(info.getVerifyCode())) {
            retry();
            return;
        }
        activity.linkCode.setText(info.getVerifyCode());
        activity.linkCode.setVisibility(View.VISIBLE);
        activity.linkName.setVisibility(View.VISIBLE);
    }

    /**
     * Nothing is scheduled once the activity is finishing, which ends the retry loop. The delay is
     * in milliseconds, so a retryIntervalSeconds of 5 gives 5000.
     */
    private void retry() {
        if (!activity.isFinishing()) {
            activity.linkCodeHandler.sendEmptyMessageDelayed(LinkCodeHandler.MSG_REQUEST_LINK_CODE, TVLiveActivity.retryIntervalSeconds * 1000);
        }
    }
}
