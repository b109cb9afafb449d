/*
 * Asks the EPG to remove one bound phone from this box and, on a success ret, reports the phone's
 * id back through the callback.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;

/**
 * Asks the EPG to unbind a phone from this box (unBindDevice?id=&deviceId=).
 */
public class UnBindDevice extends ServerUseCase<UnBindDevice.RequestValues, UnBindDevice.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // The answer is read only for its ret; any failure or non-success ret skips onSuccess and
        // reaches onError.
        try {
            get(epgUrl("unBindDevice"), params("id", DeviceInfo.getSerialNumber(), "deviceId", requestValues.deviceId), Answer.class);
            // The response echoes the requested deviceId, letting the callback tell which phone
            // was removed.
            getUseCaseCallback().onSuccess(new ResponseValue(requestValues.deviceId));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"..."}
     */
    static class Answer extends BaseInfo {
    }

    public static class RequestValues implements UseCase.RequestValues {
        private final String deviceId;

        public RequestValues(String deviceId) {
            this.deviceId = deviceId;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final String deviceId;

        public ResponseValue(String deviceId) {
            this.deviceId = deviceId;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
