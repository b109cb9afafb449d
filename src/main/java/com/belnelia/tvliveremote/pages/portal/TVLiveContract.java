package com.belnelia.tvliveremote.pages.portal;

import android.graphics.Bitmap;

import com.belnelia.nmagent.bean.nms.response.MarqueesInfo;
import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;
import com.belnelia.tvliveremote.pages.portal.model.AssetInfo;
import com.belnelia.tvliveremote.pages.portal.model.AssetSrcInfo;
import com.belnelia.tvliveremote.pages.portal.model.BindedDevcieInfo;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.pages.portal.model.Poster;
import com.belnelia.tvliveremote.pages.portal.model.VideoInfo;

import java.util.List;

/**
 * The portal screens and their presenter. The home screen (TVLiveFragment) shows the QR code,
 * posters and the hint; the detail screens (VideoDetailActivity/Fragment) show assets and their
 * sources. Methods only one of them shows are default methods that show nothing.
 */
public interface TVLiveContract {

    interface View {

        void setPresenter(Presenter presenter);

        void refreshDeviceInfo(DeviceInfo info);

        void refreshLinkcode(LinkCodeInfo linkCodeInfo);

        // Home screen

        default void refreshQrcode(Bitmap qrCode) {
        }

        default void refreshPostersInfo(List<Poster> posters) {
        }

        default void showHint() {
        }

        // Detail screens

        default void refreshBindedDeviceInfo(List<BindedDevcieInfo> deviceInfos) {
        }

        default void refreshVideoInfo(List<VideoInfo> videoInfos) {
        }

        default void refreshAssetInfo(AssetInfo assetInfo) {
        }

        default void refreshVideoQrcode(Bitmap qrCode) {
        }

        default void refreshAssetSrcInfo(List<AssetSrcInfo> assetSrcInfos) {
        }

        default void notifyUnbindSuccess() {
        }

        default void refreshMarquees(MarqueesInfo.MarqueeListBean marquee,
                                     MarqueesInfo.MarqueeListBean.InfoListBean.FontBean font) {
        }
    }

    interface Presenter {

        /**
         * Loads everything the home screen shows.
         */
        void start();

        /**
         * Answers that arrive after this are not shown until the next start.
         */
        void stop();

        /**
         * Shows the hint once, until it has been seen (file hint.lock).
         */
        void showHint();

        void xmppLogin();

        void checkUpdate();

        /**
         * True when this key completes the nine-key maintenance sequence.
         */
        boolean isBackDoorKey(int keyCode);

        /**
         * Loads the device info, then the link code.
         */
        void getDeviceInfo();

        void getLinkcode();

        void getQrcode();

        void getAssetInfo(String assetId);

        void getAssetSrcInfo(String resourceCode);

        void getBindedDeviceList();

        void getVideoList();

        void unBindDevice(String deviceId);

        void getMarquees();
    }
}
