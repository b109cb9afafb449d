/*
 * Requests this box's link code from the server stored under "ums_url" and returns the parsed
 * LinkCodeInfo. The address wait happens before the try, so the worker thread blocks there until
 * the setting appears, while request and ret failures go to onError.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import android.net.Uri;
import android.text.TextUtils;

import com.belnelia.UseCase;
import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.bean.portal.response.LinkCodeInfo;

/**
 * Asks the UMS server ("ums_url") for this box's link code, sending the box's id, address, Wi-Fi
 * name and MAC as the home screen does.
 */
public class GetLinkcode extends ServerUseCase<GetLinkcode.RequestValues, GetLinkcode.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // appendPath adds "getVerfiyCode" as a new path segment of the stored base, encoding it
        // and inserting the separating slash.
        String url = Uri.parse(waitForSetting("ums_url")).buildUpon()
                .appendPath("getVerfiyCode").build().toString();
        try {
            // An empty MAC is sent as twelve zeros so the parameter is never blank, while "key"
            // and "callback" always go as empty values.
            LinkCodeInfo info = get(url, params(
                    "id", DeviceInfo.getSerialNumber(),
                    "ip", DeviceInfo.getLocalIp(),
                    "ssid", DeviceInfo.getSsid(),
                    "mac", TextUtils.isEmpty(DeviceInfo.getMac()) ? "000000000000" : DeviceInfo.getMac(),
                    "key", "",
                    "callback", ""), LinkCodeInfo.class);
            getUseCaseCallback().onSuccess(new ResponseValue(info));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final LinkCodeInfo linkCodeInfo;

        public ResponseValue(LinkCodeInfo linkCodeInfo) {
            this.linkCodeInfo = linkCodeInfo;
        }

        public LinkCodeInfo getLinkCodeInfo() {
            return linkCodeInfo;
        }
    }
}
