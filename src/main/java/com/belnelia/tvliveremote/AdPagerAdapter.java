package com.belnelia.tvliveremote;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pages of the poster pager: one image per poster, or the default picture while there is none.
 */
class AdPagerAdapter extends PagerAdapter {

    private final TVLiveActivity activity;

    AdPagerAdapter(TVLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return Math.max(1, activity.posters.size());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageResource(R.drawable.ad_default);
        // The image loader is set up by StartupTask when the app starts.
        if (position < activity.posters.size() && ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(activity.posters.get(position).getLink(), imageView);
        }
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // Rebuild every page when the posters change.
        return POSITION_NONE;
    }
}
