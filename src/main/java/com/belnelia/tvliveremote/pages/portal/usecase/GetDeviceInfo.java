/*
 * Collects what the home screen shows about this box without any server call. It takes a display
 * name from the build model, the app version name, and an address plus a network label from the
 * platform connectivity and Wi-Fi services. It reports only through onSuccess; a missing network
 * yields the disconnect text and an empty address rather than an error.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.belnelia.BaseApplication;
import com.belnelia.UseCase;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.pages.portal.model.DeviceInfo;
import com.belnelia.tvliveremote.utils.AppUtil;

/**
 * Reads the box name (known models by a friendly name), the app version and the network (Wi-Fi
 * name and address, cable or other network), with the rules of the home screen.
 */
public class GetDeviceInfo extends UseCase<GetDeviceInfo.RequestValues, GetDeviceInfo.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        Context context = BaseApplication.getContext();
        String model = Build.MODEL;
        String deviceName;
        // Model substrings are tested in order and the first match wins; a model matching none,
        // including an empty one, is shown as the raw model string.
        if (!TextUtils.isEmpty(model) && model.contains("Magic")) {
            deviceName = context.getString(R.string.magic_box);
        } else if (!TextUtils.isEmpty(model) && model.contains("MiBOX")) {
            deviceName = context.getString(R.string.xiaomi_box);
        } else if (!TextUtils.isEmpty(model) && model.contains("M311")) {
            deviceName = context.getString(R.string.rongyao_box);
        } else {
            deviceName = model;
        }

        String ipAddr = "";
        String wifiName;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        // With a connected active network, Wi-Fi is checked before cable, so a box with both
        // connected reports the Wi-Fi name and address.
        if (activeInfo != null && activeInfo.isAvailable() && activeInfo.isConnected()) {
            NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo cableInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
            if (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifi = wifiManager.getConnectionInfo();
                // If the Wi-Fi service returns no connection info, the label falls back to the
                // disconnect text and the address stays empty.
                if (wifi != null) {
                    // The SSID is passed on as the platform returns it; AppUtil.intToIp turns the
                    // integer address into dotted text.
                    ipAddr = AppUtil.intToIp(wifi.getIpAddress());
                    wifiName = wifi.getSSID();
                } else {
                    wifiName = context.getString(R.string.disconnect);
                }
            } else if (cableInfo != null && cableInfo.getState() == NetworkInfo.State.CONNECTED) {
                wifiName = context.getString(R.string.cable_network);
                ipAddr = AppUtil.getLocalIp();
            } else {
                wifiName = context.getString(R.string.disconnect);
            }
        } else if (!TextUtils.isEmpty(AppUtil.getLocalIp()) && !"0.0.0.0".equals(AppUtil.getLocalIp())) {
            wifiName = context.getString(R.string.guandian_network);
            ipAddr = AppUtil.getLocalIp();
        } else {
            wifiName = context.getString(R.string.disconnect);
        }

        getUseCaseCallback().onSuccess(new ResponseValue(
                new DeviceInfo(deviceName, PackageUtil.getVersionName(), ipAddr, wifiName)));
    }

    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final DeviceInfo deviceInfo;

        public ResponseValue(DeviceInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
        }

        public DeviceInfo getDeviceInfo() {
            return deviceInfo;
        }
    }
}
