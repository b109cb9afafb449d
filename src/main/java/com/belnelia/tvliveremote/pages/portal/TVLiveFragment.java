/*
 * Shows the portal screen: device details, a link code, a QR code and a vertical pager of posters
 * with up to ten indicator dots, filled in by the presenter through the refresh callbacks. A
 * Handler task moves to the next poster every five seconds. D-pad keys move the pager by hand and
 * restart that wait, while Enter opens a large QR dialog and a key the presenter recognises opens
 * the backdoor dialog. curPagerIndex is shared by the key handling, the timed task and the
 * page-change listener, and lastPagerIndex marks which dot is highlighted. setPresenter must be
 * called before onResume or any key event, since both use mPresenter without a null check.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.belnelia.BaseApplication;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.util.LogUtil;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;
import com.belnelia.tvliveremote.pages.BaseFragment;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.Poster;
import com.belnelia.tvliveremote.pages.portal.usecase.GetBackdoorInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetQrcode;
import com.belnelia.tvliveremote.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

public class TVLiveFragment extends BaseFragment implements TVLiveContract.View {

    private static final String TAG = "TVLiveFragment";

    /**
     * Period of the automatic poster change, and also the pause after a manual move before it
     * resumes.
     */
    public static final int DELAY_MILLIS = 5000;

    private ADPagerAdapter mADPagerAdapter;

    private TVLiveContract.Presenter mPresenter;

    private VerticalViewPager mViewPager;

    private TextView mDeviceName;

    private TextView mVersionName;

    private TextView mIpAddr;

    private TextView mLinkCode;

    private TextView mLinkName;

    private TextView mWifiName;

    private ImageView mQRCodeImage;

    private ImageView mCodeLogo;

    private TextView mAdInfoText;

    private List<View> dots = new ArrayList<View>();

    /**
     * Fixed at ten dots; notifyDotView shows none of them when there are ten or more posters.
     */
    private int[] mDotId = new int[]{R.id.v_dot0, R.id.v_dot1, R.id.v_dot2, R.id.v_dot3, R.id.v_dot4,
            R.id.v_dot5, R.id.v_dot6, R.id.v_dot7, R.id.v_dot8, R.id.v_dot9};//十个点布局的id

    private View root;

    /**
     * Index of the page currently shown; the listener, the key handling and scrollTask all read
     * and write it.
     */
    private int curPagerIndex = 0;

    /**
     * Page whose dot is highlighted, so the listener can reset that dot to normal before focusing
     * the new one.
     */
    private int lastPagerIndex = 0;

    private static RelativeLayout mBGLayout;

    private List<Poster> mPosterList = new ArrayList<Poster>();

    private Handler mHandler = new Handler();

    public static TVLiveFragment newInstance() {
        return new TVLiveFragment();
    }

    @Override
    public void setPresenter(@NonNull TVLiveContract.Presenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled here; key-up and unmatched keys fall through to the base
        // dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN){
            // The backdoor check comes before the switch, so a backdoor key that is also a D-pad
            // key opens the dialog instead of moving the pager.
            if (mPresenter.isBackDoorKey(event.getKeyCode())) {
                BackdoorFragment backdoorFragment = BackdoorFragment.newInstance();
                new BackdoorPresenter(
                        UseCaseHandler.getInstance(), backdoorFragment, new GetBackdoorInfo());
                backdoorFragment.show(getFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_BACKDOOR_TAG");
                return true;
            }else {
                switch (event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                        QRCodeFragment qrCodeFragment = QRCodeFragment.newInstance();
                        new QRCodePresenter(
                                UseCaseHandler.getInstance(), qrCodeFragment, new GetQrcode(),
                                (int)BaseApplication.getContext().getResources().getDimension(R.dimen.info_big_qrcode_size));
                        qrCodeFragment.show(getFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_QRCODE_TAG");
                        // Enter is not reported as consumed; the base dispatch result is returned,
                        // so the activity may still handle the key.
                        break;

                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        // The timed task is cancelled and rescheduled around the move, so the next
                        // automatic change comes a full five seconds after the key press.
                        stopCirclePosters();
                        if (mPosterList.size() > 0) {
                            // Java's remainder keeps the sign: with 3 posters and index 0, (0 - 1)
                            // % 3 is -1, which the check below wraps to 2. With no posters the
                            // index is left as is and the placeholder page stays.
                            curPagerIndex = (curPagerIndex - 1) % mPosterList.size();
                            if (curPagerIndex < 0){
                                curPagerIndex = mPosterList.size() - 1;
                            }
                        }

                        mViewPager.setCurrentItem(curPagerIndex);
                        startCirclePosters();
                        return true;

                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        stopCirclePosters();
                        if (mPosterList.size() > 0) {
                            // Wraps forward, e.g. with 3 posters index 2 becomes (2 + 1) % 3 = 0.
                            curPagerIndex = (curPagerIndex + 1) % mPosterList.size();
                        }
                        mViewPager.setCurrentItem(curPagerIndex);
                        startCirclePosters();
                        return true;
                    default:
                        break;
                }
            }
        }

        return super.dispatchKeyEvent(event);
    }

    @Nullable

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_tvlive, container, false);

        mDeviceName = (TextView)root.findViewById(R.id.device_name);
        mWifiName = (TextView)root.findViewById(R.id.wifi_name);
        mIpAddr = (TextView)root.findViewById(R.id.ip_name);
        mVersionName = (TextView)root.findViewById(R.id.version_name);
        mLinkCode = (TextView)root.findViewById(R.id.link_code);
        mLinkName = (TextView)root.findViewById(R.id.link_name);
        mQRCodeImage = (ImageView)root.findViewById(R.id.qr_code);
        mAdInfoText = (TextView)root.findViewById(R.id.ad_text_info);
        mCodeLogo = (ImageView)root.findViewById(R.id.code_logo);

        mBGLayout = (RelativeLayout) root.findViewById(R.id.bg_layout);

        mViewPager = (VerticalViewPager) root.findViewById(R.id.ad_pager);
        mADPagerAdapter = new ADPagerAdapter();
        mViewPager.setAdapter(mADPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                try
                {
                    // Keeps the shared index in step with pages reached by any route, not only
                    // keys and scrollTask.
                    curPagerIndex = position;
                    if (mPosterList != null && mPosterList.size() > 0) {
                        mAdInfoText.setText(mPosterList.get(position).getName());
                    }

                    // Unhighlights the previous dot before focusing the new one. With ten or more
                    // posters the dots list is empty, so get throws and the catch below only logs
                    // it.
                    dots.get(lastPagerIndex).setBackgroundResource(R.drawable.dot_normal);
                    dots.get(position).setBackgroundResource(R.drawable.dot_focused);
                    lastPagerIndex = position;
                }
                catch(Exception e)
                {
                    LogUtil.e(TAG, e.getMessage());
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Before any posters arrive the pager shows one placeholder page, so a single dot is
        // shown.
        notifyDotView(1);
        return root;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Presenter work starts on every resume, including the hint dialog and the update check.
        mPresenter.start();
        mPresenter.showHint();
        mPresenter.xmppLogin();
        mPresenter.checkUpdate();
        // The scroll loop is (re)started here.
        startCirclePosters();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the presenter is stopped; the scroll task posted to mHandler is not cancelled in
        // this method.
        mPresenter.stop();
    }

    private void startCirclePosters() {
        // Removing first ensures repeated starts (each resume, each key press) leave a single
        // pending task, not several chained loops.
        mHandler.removeCallbacks(scrollTask);
        mHandler.postDelayed(scrollTask, DELAY_MILLIS);
    }

    private void stopCirclePosters() {
        mHandler.removeCallbacks(scrollTask);
    }

    @Override
    public void refreshDeviceInfo(DeviceInfo info) {
        mDeviceName.setText(info.getDeviceName());
        mVersionName.setText(info.getAppVersion());
        mIpAddr.setText(info.getIpAddr());
        mWifiName.setText(info.getWifiName());
    }

    @Override
    public void refreshQrcode(Bitmap qrCode) {
        mQRCodeImage.setImageBitmap(qrCode);
        mCodeLogo.setVisibility(View.VISIBLE);

    }

    @Override
    public void refreshLinkcode(LinkCodeInfo linkCodeInfo) {
        if (linkCodeInfo != null) {
            mLinkCode.setVisibility(View.VISIBLE);
            mLinkName.setVisibility(View.VISIBLE);
            mLinkCode.setText(linkCodeInfo.getVerifyCode());
        }
    }

    @Override
    public void refreshPostersInfo(List<Poster> posters) {
        if(posters != null && posters.size() > 0){
            // A null or empty list is ignored, keeping the current posters or the placeholder.
            // Otherwise the list reference is adopted and every page is rebuilt.
            mPosterList = posters;
            mADPagerAdapter.notifyDataSetChanged();
            mAdInfoText.setText(mPosterList.get(0).getName());
            // Dots are resized to the poster count; with three posters, dots 0 to 2 become
            // visible.
            notifyDotView(mPosterList.size());
        }
    }

    @Override
    public void showHint() {
        HintFragment hintFragment = HintFragment.newInstance();
        new QRCodePresenter(
                UseCaseHandler.getInstance(), hintFragment, new GetQrcode(),
                (int)BaseApplication.getContext().getResources().getDimension(R.dimen.hint_pager_qrcode_size));
        hintFragment.show(getFragmentManager(), "com.belnelia.tvliveremote.pages.DIALOG_HINT_TAG");
    }

    private Runnable scrollTask = new Runnable() {
        // Reschedules itself on every run, even with no posters, so the loop continues until
        // removeCallbacks is called. With 4 posters, index 3 moves to 0; setCurrentItem then fires
        // onPageSelected, which updates the caption and dots.
        public void run() {
            if(mPosterList.size() > 0) {
                curPagerIndex = (curPagerIndex + 1) % mPosterList.size();
                mViewPager.setCurrentItem(curPagerIndex);
            }

            mHandler.postDelayed(this, DELAY_MILLIS);
        }
    };

    private class ADPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((VerticalViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are plain ImageViews; the view itself serves as the page key, matching
            // isViewFromObject.
            ImageView iv = new ImageView(getContext());
            if (mPosterList != null && mPosterList.size() > 0) {
                ImageLoader.getInstance().displayImage(mPosterList.get(position).getLink(), iv);
            }else {
                // The placeholder page also sets the caption to the default text, since there is
                // no poster name to show.
                mAdInfoText.setText(getString(R.string.ad_info_default));
                iv.setImageResource(R.drawable.ad_default);
            }

            container.addView(iv);
            return iv;
        }

        @Override
        public int getCount() {
            // Never less than 1, so the pager always has the placeholder page when no posters are
            // loaded.
            return mPosterList != null && mPosterList.size() > 0 ? mPosterList.size() : 1;
        }

        /**
         * Every page is made again after a change, so the placeholder page gives way to the first
         * poster.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores what it receives.
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public void finishUpdate(View container) {
        }
    }

    /**
     * 设置感官点布局
     */
    private void notifyDotView(int size) {
        //先设置所有点不显示
        dots.clear();
        // Every dot is hidden first. Only the first size dots are shown and collected when size is
        // below ten. Dot backgrounds are left unchanged; onPageSelected sets them.
        for(int i = 0;i < mDotId.length; i++){
            root.findViewById(mDotId[i]).setVisibility(View.GONE);
        }
        if (size < mDotId.length) {
            for (int i = 0; i < size; i++) {
                View item = root.findViewById(mDotId[i]);
                item.setVisibility(View.VISIBLE);
                dots.add(item);
            }
        }
    }
}
