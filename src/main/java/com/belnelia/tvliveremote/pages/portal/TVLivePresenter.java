/*
 * Drives the portal's home screen and its detail screens through a single presenter and a set of
 * use cases run by the UseCaseHandler. The constructor used decides which use cases exist: the
 * six-argument one leaves the detail use cases null, and the eleven-argument one leaves the poster
 * use case null. Every request goes through the inner Callback, which shows an answer only while
 * mActive is set and logs each failure with a label. A device info answer always leads to a link
 * code request, and a successful unbind leads to a reload of the bound device list.
 */
package com.belnelia.tvliveremote.pages.portal;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.belnelia.BaseApplication;
import com.belnelia.UseCase;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.util.LogUtil;
import com.belnelia.nmagent.bean.nms.response.MarqueesInfo;
import com.belnelia.nmagent.proxy.xmpp.XMPPConfig;
import com.belnelia.nmagent.proxy.xmpp.XMPPUtil;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.portal.usecase.GetAssetInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetAssetSrcInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetBindedDeviceList;
import com.belnelia.tvliveremote.pages.portal.usecase.GetDeviceInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetLinkcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetMarquees;
import com.belnelia.tvliveremote.pages.portal.usecase.GetPostersInfo;
import com.belnelia.tvliveremote.pages.portal.usecase.GetQrcode;
import com.belnelia.tvliveremote.pages.portal.usecase.GetVideoList;
import com.belnelia.tvliveremote.pages.portal.usecase.UnBindDevice;
import com.belnelia.tvliveremote.update.UpdateService;

import java.io.File;

/**
 * Loads what the portal screens show through the use cases and hands it to the view on the main
 * thread. The home screen builds it with the poster use case, the detail screens with the asset,
 * source, device list, video list, unbind and marquee use cases.
 */
public class TVLivePresenter implements TVLiveContract.Presenter {

    private static final String TAG = "TVLivePresenter";

    /**
     * LEFT, UP, RIGHT three times in a row opens the maintenance screen.
     */
    private static final int[] BACKDOOR_KEYS = new int[]{
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT};

    private final UseCaseHandler mUseCaseHandler;
    private final TVLiveContract.View mView;
    private final GetQrcode mGetQrcode;
    private final GetLinkcode mGetLinkcode;
    private final GetDeviceInfo mGetDeviceInfo;
    /**
     * Set only by the home-screen constructor. It stays null for the detail screens, and start
     * checks it before loading posters.
     */
    private GetPostersInfo mGetPostersInfo;
    /**
     * Set only by the detail-screen constructor, like the five fields below it. With the
     * home-screen constructor they stay null, so only a detail-screen presenter has use cases for
     * the methods that use them.
     */
    private GetBindedDeviceList mGetBindedDeviceList;
    private GetVideoList mGetVideoList;
    private GetAssetInfo mGetAssetInfo;
    private GetAssetSrcInfo mGetAssetSrcInfo;
    private UnBindDevice mUnBindDevice;
    private GetMarquees mGetMarquees;

    /**
     * Index in BACKDOOR_KEYS of the next key expected. It stays within 0 to 8, because it is reset
     * to 0 on a wrong key and again on reaching 9.
     */
    private int mBackdoorIndex = 0;

    /**
     * Starts as true, so answers are shown even before the first start. stop only clears this
     * flag: requests already running are not cancelled, but their answers are ignored.
     */
    private boolean mActive = true;

    public TVLivePresenter(UseCaseHandler useCaseHandler, TVLiveContract.View view, GetQrcode getQrcode,
                           GetLinkcode getLinkcode, GetDeviceInfo getDeviceInfo, GetPostersInfo getPostersInfo) {
        mUseCaseHandler = useCaseHandler;
        mView = view;
        mGetQrcode = getQrcode;
        mGetLinkcode = getLinkcode;
        mGetDeviceInfo = getDeviceInfo;
        mGetPostersInfo = getPostersInfo;
        mView.setPresenter(this);
    }

    public TVLivePresenter(UseCaseHandler useCaseHandler, TVLiveContract.View view, GetQrcode getQrcode,
                           GetLinkcode getLinkcode, GetDeviceInfo getDeviceInfo,
                           GetBindedDeviceList getBindedDeviceList, GetVideoList getVideoList,
                           GetAssetInfo getAssetInfo, GetAssetSrcInfo getAssetSrcInfo,
                           UnBindDevice unBindDevice, GetMarquees getMarquees) {
        mUseCaseHandler = useCaseHandler;
        mView = view;
        mGetQrcode = getQrcode;
        mGetLinkcode = getLinkcode;
        mGetDeviceInfo = getDeviceInfo;
        mGetBindedDeviceList = getBindedDeviceList;
        mGetVideoList = getVideoList;
        mGetAssetInfo = getAssetInfo;
        mGetAssetSrcInfo = getAssetSrcInfo;
        mUnBindDevice = unBindDevice;
        mGetMarquees = getMarquees;
        mView.setPresenter(this);
    }

    @Override
    public void start() {
        // The flag is set before the loads begin, so their answers can be shown.
        mActive = true;
        getDeviceInfo();
        getQrcode();
        // Only a presenter built for the home screen loads posters. Detail screens skip this step.
        if (mGetPostersInfo != null) {
            getPostersInfo();
        }
    }

    @Override
    public void stop() {
        mActive = false;
    }

    @Override
    public void showHint() {
        Context context = BaseApplication.getContext();
        // This checks the same file name that HintFragment creates when it resumes. The check runs
        // on every call, so the hint keeps being offered until that file exists.
        if (!new File(context.getFilesDir(), "hint.lock").exists()) {
            mView.showHint();
        }
    }

    @Override
    public void xmppLogin() {
        XMPPUtil.login(XMPPConfig.getUsername(), XMPPConfig.getPassword(), false);
    }

    @Override
    public void checkUpdate() {
        Context context = BaseApplication.getContext();
        // An explicit intent to UpdateService. If the service is already running, each call
        // delivers one more start request to it.
        context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * A wrong key starts the sequence over and does not count as its first key.
     */
    @Override
    public boolean isBackDoorKey(int keyCode) {
        // Example: LEFT, LEFT, UP. The first LEFT moves the index to 1. The second LEFT does not
        // match UP, so the index goes back to 0. That same LEFT is not tested again as a first
        // key, and the following UP then fails against LEFT, so the user has to start again with
        // LEFT.
        if (keyCode == BACKDOOR_KEYS[mBackdoorIndex]) {
            mBackdoorIndex++;
            // Only the ninth match returns true. The index is reset before returning, so the next
            // key press begins a new sequence.
            if (mBackdoorIndex == BACKDOOR_KEYS.length) {
                mBackdoorIndex = 0;
                return true;
            }
        } else {
            mBackdoorIndex = 0;
        }
        return false;
    }

    @Override
    public void getDeviceInfo() {
        mUseCaseHandler.execute(mGetDeviceInfo, new GetDeviceInfo.RequestValues(),
                new Callback<GetDeviceInfo.ResponseValue>("device info") {
                    @Override
                    void show(GetDeviceInfo.ResponseValue response) {
                        mView.refreshDeviceInfo(response.getDeviceInfo());
                        // The link code is requested only once device info has been shown, which
                        // also means only while the presenter is active. A failed or ignored
                        // device info answer therefore brings no link code.
                        getLinkcode();
                    }
                });
    }

    @Override
    public void getLinkcode() {
        mUseCaseHandler.execute(mGetLinkcode, new GetLinkcode.RequestValues(),
                new Callback<GetLinkcode.ResponseValue>("link code") {
                    @Override
                    void show(GetLinkcode.ResponseValue response) {
                        mView.refreshLinkcode(response.getLinkCodeInfo());
                    }
                });
    }

    @Override
    public void getQrcode() {
        // getDimension returns pixels already scaled for the screen density, and the cast drops
        // the fraction. For example, 200dp at density 1.5 gives 300.0, so size is 300.
        int size = (int) BaseApplication.getContext().getResources().getDimension(R.dimen.portal_qrcode_size);
        mUseCaseHandler.execute(mGetQrcode, new GetQrcode.RequestValues(size),
                new Callback<GetQrcode.ResponseValue>("QR code") {
                    @Override
                    void show(GetQrcode.ResponseValue response) {
                        mView.refreshQrcode(response.getQrcode());
                    }
                });
    }

    private void getPostersInfo() {
        mUseCaseHandler.execute(mGetPostersInfo, new GetPostersInfo.RequestValues(),
                new Callback<GetPostersInfo.ResponseValue>("posters") {
                    @Override
                    void show(GetPostersInfo.ResponseValue response) {
                        // A null PostersInfo skips the update. A non-null one whose poster list is
                        // null passes that null on to the view.
                        if (response.getPostersInfo() != null) {
                            mView.refreshPostersInfo(response.getPostersInfo().getPosterList());
                        }
                    }
                });
    }

    @Override
    public void getAssetInfo(String assetId) {
        mUseCaseHandler.execute(mGetAssetInfo, new GetAssetInfo.RequestValues(assetId),
                new Callback<GetAssetInfo.ResponseValue>("asset " + assetId) {
                    @Override
                    void show(GetAssetInfo.ResponseValue response) {
                        mView.refreshAssetInfo(response.getAssetInfo());
                    }
                });
    }

    @Override
    public void getAssetSrcInfo(String resourceCode) {
        mUseCaseHandler.execute(mGetAssetSrcInfo, new GetAssetSrcInfo.RequestValues(resourceCode),
                new Callback<GetAssetSrcInfo.ResponseValue>("sources of " + resourceCode) {
                    @Override
                    void show(GetAssetSrcInfo.ResponseValue response) {
                        mView.refreshAssetSrcInfo(response.getAssetSrcInfos());
                    }
                });
    }

    @Override
    public void getBindedDeviceList() {
        mUseCaseHandler.execute(mGetBindedDeviceList, new GetBindedDeviceList.RequestValues(),
                new Callback<GetBindedDeviceList.ResponseValue>("bound devices") {
                    @Override
                    void show(GetBindedDeviceList.ResponseValue response) {
                        mView.refreshBindedDeviceInfo(response.getDeviceInfos());
                    }
                });
    }

    @Override
    public void getVideoList() {
        mUseCaseHandler.execute(mGetVideoList, new GetVideoList.RequestValues(),
                new Callback<GetVideoList.ResponseValue>("video list") {
                    @Override
                    void show(GetVideoList.ResponseValue response) {
                        mView.refreshVideoInfo(response.getVideoInfos());
                    }
                });
    }

    /**
     * After the unbind the view is told, and the bound device list is loaded again.
     */
    @Override
    public void unBindDevice(String deviceId) {
        mUseCaseHandler.execute(mUnBindDevice, new UnBindDevice.RequestValues(deviceId),
                new Callback<UnBindDevice.ResponseValue>("unbind " + deviceId) {
                    @Override
                    void show(UnBindDevice.ResponseValue response) {
                        // The view is told first. The reload starts afterwards, and its answer
                        // arrives later through the same active check.
                        mView.notifyUnbindSuccess();
                        getBindedDeviceList();
                    }
                });
    }

    /**
     * Shows the first notice that has a text, with the font of its first text.
     */
    @Override
    public void getMarquees() {
        mUseCaseHandler.execute(mGetMarquees, new GetMarquees.RequestValues(),
                new Callback<GetMarquees.ResponseValue>("marquees") {
                    @Override
                    void show(GetMarquees.ResponseValue response) {
                        // Without a notice list nothing is shown, and the view keeps its last
                        // marquee.
                        if (response.getMarqueesInfo().getMarqueeList() == null) {
                            return;
                        }
                        for (MarqueesInfo.MarqueeListBean marquee : response.getMarqueesInfo().getMarqueeList()) {
                            // Notices with a null or empty info list are skipped. For example,
                            // with info lists [empty, [a, b]], the second notice is shown with a's
                            // font. If no notice qualifies, the view is not called at all.
                            if (marquee.getInfoList() != null && !marquee.getInfoList().isEmpty()) {
                                mView.refreshMarquees(marquee, marquee.getInfoList().get(0).getFont());
                                return;
                            }
                        }
                    }
                });
    }

    /**
     * Shows an answer while the presenter is active; logs a failure.
     */
    private abstract class Callback<R> implements UseCase.UseCaseCallback<R> {
        /**
         * A label used only in the failure log line.
         */
        private final String what;

        Callback(String what) {
            this.what = what;
        }

        abstract void show(R response);

        @Override
        public void onSuccess(R response) {
            // The flag is read when the answer arrives, not when the request is sent. A request
            // started before stop is dropped if it returns after stop, and it is shown if it
            // returns after a later start.
            if (mActive) {
                show(response);
            }
        }

        @Override
        public void onError(Exception e) {
            // Failures are logged whether the presenter is active or not, and the view is never
            // told about them.
            LogUtil.e(TAG, what + " not loaded: " + e.getMessage());
        }
    }
}
