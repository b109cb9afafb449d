/*
 * Fetches one program with its episode list by asset id and hands it to the callback.
 * ServerUseCase.get waits for the EPG address, performs the request and throws on failure or on a
 * non-success ret.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.portal.model.ProgramInfo;

/**
 * Asks the EPG for a program and its episodes (getProgram?assetId=).
 */
public class GetProgram extends ServerUseCase<GetProgram.RequestValues, GetProgram.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            Answer answer = get(epgUrl("getProgram"), params("assetId", requestValues.assetId), Answer.class);
            // An answer without a "program" object still succeeds and delivers a null ProgramInfo,
            // so callers have to handle null.
            getUseCaseCallback().onSuccess(new ResponseValue(answer.program));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"...","program":{...}}
     */
    static class Answer extends BaseInfo {
        ProgramInfo program;
    }

    public static class RequestValues implements UseCase.RequestValues {
        /**
         * Passed as the assetId query parameter.
         */
        private final String assetId;

        public RequestValues(String assetId) {
            this.assetId = assetId;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final ProgramInfo programInfo;

        public ResponseValue(ProgramInfo programInfo) {
            this.programInfo = programInfo;
        }

        public ProgramInfo getProgramInfo() {
            return programInfo;
        }
    }
}
