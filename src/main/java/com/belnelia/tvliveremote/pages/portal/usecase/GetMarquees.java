/*
 * Fetches the scrolling notices meant for this box, keyed by its serial number, and passes the
 * parsed MarqueesInfo to the callback unchanged.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.nmagent.bean.nms.response.MarqueesInfo;
import com.belnelia.nmagent.util.DeviceInfo;

/**
 * Asks the EPG for the scrolling notices to show on this box (getMarquees?id=).
 */
public class GetMarquees extends ServerUseCase<GetMarquees.RequestValues, GetMarquees.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            // get never returns null here: an unparseable answer or a non-success ret throws and
            // ends in onError instead.
            MarqueesInfo info = get(epgUrl("getMarquees"), params("id", DeviceInfo.getSerialNumber()), MarqueesInfo.class);
            getUseCaseCallback().onSuccess(new ResponseValue(info));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final MarqueesInfo marqueesInfo;

        public ResponseValue(MarqueesInfo marqueesInfo) {
            this.marqueesInfo = marqueesInfo;
        }

        public MarqueesInfo getMarqueesInfo() {
            return marqueesInfo;
        }
    }
}
