/*
 * Sends one search request for the keyword held in RequestValues. The parsed SearchInfo goes to
 * the use case callback wrapped in ResponseValue, and a failure goes to onError instead.
 */
package com.belnelia.tvliveremote.pages.search.usecase;

import com.belnelia.UseCase;
import com.belnelia.tvliveremote.pages.portal.usecase.ServerUseCase;
import com.belnelia.tvliveremote.pages.search.model.response.SearchInfo;

/**
 * Asks the EPG for the assets that match a keyword, by category (search?keyword=).
 */
public class GetSearchInfo extends ServerUseCase<GetSearchInfo.RequestValues, GetSearchInfo.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // Any exception from the request or from parsing goes to onError. Because onSuccess is
        // called inside the try, an exception thrown by the success callback is also reported
        // through onError.
        try {
            SearchInfo info = get(epgUrl("search"), params("keyword", requestValues.keyword), SearchInfo.class);
            getUseCaseCallback().onSuccess(new ResponseValue(info));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    public static class RequestValues implements UseCase.RequestValues {
        private final String keyword;

        public RequestValues(String keyword) {
            this.keyword = keyword;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final SearchInfo searchInfo;

        public ResponseValue(SearchInfo searchInfo) {
            this.searchInfo = searchInfo;
        }

        public SearchInfo getSearchInfo() {
            return searchInfo;
        }
    }
}
