/*
 * Fetches the phones bound to this box, identified by its serial number, and passes them to the
 * callback. ServerUseCase.get blocks for the EPG address and the answer, and the errors it raises
 * end in onError.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.portal.model.BindedDevcieInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the EPG which phones are bound to this box (getBindedDeviceList?id=).
 */
public class GetBindedDeviceList extends ServerUseCase<GetBindedDeviceList.RequestValues, GetBindedDeviceList.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            Answer answer = get(epgUrl("getBindedDeviceList"), params("id", DeviceInfo.getSerialNumber()), Answer.class);
            // A null "deviceList" is replaced by an empty list, so a box with no bound phones and
            // an answer that omits the field both yield an empty, non-null result.
            getUseCaseCallback().onSuccess(new ResponseValue(answer.deviceList == null ? new ArrayList<BindedDevcieInfo>() : answer.deviceList));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"...","deviceList":[...]}
     */
    static class Answer extends BaseInfo {
        List<BindedDevcieInfo> deviceList;
    }

    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final List<BindedDevcieInfo> deviceInfos;

        public ResponseValue(List<BindedDevcieInfo> deviceInfos) {
            this.deviceInfos = deviceInfos;
        }

        public List<BindedDevcieInfo> getDeviceInfos() {
            return deviceInfos;
        }
    }
}
