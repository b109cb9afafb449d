/*
 * Ties the image loader's callbacks to ImageActivity's loadingLayout. The start callback shows the
 * layout and starts the loading animation on its R.id.loading child. The failed, complete and
 * cancelled callbacks all end in hideLoading, and a failure is also logged with its FailReason
 * type.
 */
package com.belnelia.tvliveremote.dlna;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Shows the image screen's loading overlay with its turning icon while the image loads, and hides
 * it when the load ends in any way.
 */
class ImageDisplayListener implements ImageLoadingListener {

    private final ImageActivity activity;

    ImageDisplayListener(ImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        activity.loadingLayout.setVisibility(View.VISIBLE);
        activity.loadingLayout.findViewById(R.id.loading)
                .startAnimation(AnimationUtils.loadAnimation(activity, R.anim.loading));
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        LogUtil.log("ImageActivity", " load failed : " + imageUri + " " + failReason.getType());
        hideLoading();
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        hideLoading();
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        hideLoading();
    }

    /**
     * Stops the animation started in onLoadingStarted before the layout is hidden, so each new
     * load starts one fresh animation.
     */
    private void hideLoading() {
        activity.loadingLayout.findViewById(R.id.loading).clearAnimation();
        activity.loadingLayout.setVisibility(View.GONE);
    }
}
