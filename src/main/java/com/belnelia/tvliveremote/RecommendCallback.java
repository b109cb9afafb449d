/*
 * Replaces TVLiveActivity's poster list with the one from a successful answer and resets the
 * current and selected page to 0. It then refreshes the adapter and pager, sets the first caption,
 * and has TVLiveActivity.postDotCount lay out dots for the new count. Failed, unreadable or
 * list-less answers leave the old posters in place.
 */
package com.belnelia.tvliveremote;

import com.belnelia.tvliveremote.bean.portal.response.PostersInfo;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.google.gson.Gson;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

/**
 * Answer of the recommended-poster request: fills the poster pager, its caption and its dots.
 */
class RecommendCallback extends StringCallback {

    private static final String TAG = "RecommendCallback";

    private final TVLiveActivity activity;

    RecommendCallback(TVLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        LogUtil.i(TAG, " request recommend posters error : " + e.getMessage());
    }

    @Override
    public void onResponse(String response, int id) {
        LogUtil.i(TAG, " recommend posters : " + response);
        PostersInfo info;
        try {
            info = new Gson().fromJson(response, PostersInfo.class);
        } catch (Exception e) {
            LogUtil.i(TAG, " recommend posters not readable : " + e.getMessage());
            return;
        }
        if (info == null || !info.isSuccess() || info.getPosterList() == null) {
            return;
        }
        // A list that is present but empty still clears the pager and gives zero dots.
        activity.posters.clear();
        activity.posters.addAll(info.getPosterList());
        // Both indexes go back to 0 before the pager moves, so the page listener and the automatic
        // advance start from the first poster.
        activity.currentIndex = 0;
        activity.selectedPage = 0;
        activity.adapter.notifyDataSetChanged();
        activity.adPager.setCurrentItem(0);
        if (activity.posters.size() > 0) {
            activity.adTextInfo.setText(activity.posters.get(0).getName());
        }
        TVLiveActivity.postDotCount(activity.posters.size());
    }
}
