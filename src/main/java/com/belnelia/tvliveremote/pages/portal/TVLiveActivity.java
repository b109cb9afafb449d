/*
 * Hosts the portal screen. On creation it sets up the process-wide image loader, places a
 * TVLiveFragment in the content frame (or reuses one the fragment manager restored) and builds a
 * TVLivePresenter for it with four use cases. Each resume starts TVLiveService. Key events are
 * offered to the fragment before normal dispatch. Destruction reports to analytics and then ends
 * the whole process.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.belnelia.BaseApplication;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.util.ActivityUtil;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveService;
import com.belnelia.tvliveremote.pages.BaseActivity;
import com.belnelia.tvliveremote.pages.BaseFragment;
import com.belnelia.tvliveremote.pages.portal.usecase.GetDeviceInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetLinkcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetPostersInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetQrcode;
import com.umeng.analytics.MobclickAgent;

public class TVLiveActivity extends BaseActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout and fragment are set up, so the loader is configured before any
        // poster page asks it for an image.
        initImageLoader(this);
        setContentView(R.layout.activity_fragment);

        // After a configuration change the fragment manager restores the fragment itself, and
        // adding another here would stack two fragments in one frame.
        TVLiveFragment tvliveFragment = (TVLiveFragment) getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        if (tvliveFragment == null){
            tvliveFragment = TVLiveFragment.newInstance();
            ActivityUtil.addFragmentToActivity(
                    getSupportFragmentManager(), tvliveFragment, R.id.contentFrame);
        }

        // A presenter is built on every creation, even for a restored fragment, and the instance
        // is not kept in a field here.
        new TVLivePresenter(UseCaseHandler.getInstance(), tvliveFragment,
                            new GetQrcode(), new GetLinkcode(), new GetDeviceInfo(),
                            new GetPostersInfo());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume; starting a service that is already running only delivers another
        // start command to it.
        startService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Analytics is told first because nothing runs after killProcess on the next line.
        MobclickAgent.onKillProcess(BaseApplication.getContext());
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    private void startService() {
        Intent service = new Intent(TVLiveActivity.this, TVLiveService.class);
        startService(service);
    }

    /**
     * Each call replaces the shared ImageLoader setup. Memory and disk caching are on, the disk
     * cache holds up to 700 files, and four threads load images in arrival order. An initialised
     * singleton is destroyed first, so init always starts from an uninitialised loader.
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

        if (ImageLoader.getInstance().isInited()){
            ImageLoader.getInstance().destroy();
        }
        ImageLoader.getInstance().init(config);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With no fragment in the frame, or one that is not a BaseFragment, the event goes
        // straight to normal activity dispatch.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentFrame);
        // A key the fragment has used skips the normal activity dispatch, where the focused
        // poster pager would move a second time.
        if (fragment != null && fragment instanceof BaseFragment
                && ((BaseFragment)fragment).dispatchKeyEvent(event)){
            return true;
        }

        return super.dispatchKeyEvent(event);
    }
}
