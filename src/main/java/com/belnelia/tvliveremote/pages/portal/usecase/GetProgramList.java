/*
 * Fetches the programs related to a given program id and hands them to the callback as a list. The
 * blocking EPG request and its error checks live in ServerUseCase.get.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import com.belnelia.UseCase;
import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.portal.model.ProgramListInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the EPG for the programs related to a program (getProgramList?id=).
 */
public class GetProgramList extends ServerUseCase<GetProgramList.RequestValues, GetProgramList.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            Answer answer = get(epgUrl("getProgramList"), params("id", requestValues.id), Answer.class);
            // A missing "programList" is turned into an empty list, so success always carries a
            // non-null list that may be empty.
            getUseCaseCallback().onSuccess(new ResponseValue(answer.programList == null ? new ArrayList<ProgramListInfo>() : answer.programList));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * {"ret":"0","retInfo":"...","programList":[...]}
     */
    static class Answer extends BaseInfo {
        List<ProgramListInfo> programList;
    }

    public static class RequestValues implements UseCase.RequestValues {
        /**
         * Sent as the "id" query parameter, unlike the asset-based use cases that send "assetId".
         */
        private final String id;

        public RequestValues(String id) {
            this.id = id;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final List<ProgramListInfo> programList;

        public ResponseValue(List<ProgramListInfo> programList) {
            this.programList = programList;
        }

        public List<ProgramListInfo> getProgramList() {
            return programList;
        }
    }
}
