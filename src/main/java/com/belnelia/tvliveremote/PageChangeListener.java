package com.belnelia.tvliveremote;

import android.support.v4.view.ViewPager;

/**
 * Follows the poster pager: the caption and the focused dot go with the selected page.
 */
class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final TVLiveActivity activity;

    PageChangeListener(TVLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        activity.currentIndex = position;
        if (position < activity.posters.size()) {
            activity.adTextInfo.setText(activity.posters.get(position).getName());
        }
        // With 10 or more posters there are no dots to move.
        if (activity.selectedPage < activity.dotViews.size()) {
            activity.dotViews.get(activity.selectedPage).setBackgroundResource(R.drawable.dot_normal);
        }
        if (position < activity.dotViews.size()) {
            activity.dotViews.get(position).setBackgroundResource(R.drawable.dot_focused);
        }
        activity.selectedPage = position;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
