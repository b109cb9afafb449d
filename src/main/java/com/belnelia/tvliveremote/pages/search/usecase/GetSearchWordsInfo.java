/*
 * Fetches the hot search words, which need no input. It passes the parsed SearchWordsInfo, wrapped
 * in a ResponseValue, to the use case callback, or the exception to onError.
 */
package com.belnelia.tvliveremote.pages.search.usecase;

import com.belnelia.UseCase;
import com.belnelia.tvliveremote.pages.portal.usecase.ServerUseCase;
import com.belnelia.tvliveremote.pages.search.model.response.SearchWordsInfo;

/**
 * Asks the EPG for the hot search words (getSearchWords).
 */
public class GetSearchWordsInfo extends ServerUseCase<GetSearchWordsInfo.RequestValues, GetSearchWordsInfo.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        try {
            SearchWordsInfo info = get(epgUrl("getSearchWords"), params(), SearchWordsInfo.class);
            // Called inside the try, so an exception from the success callback is also reported
            // through onError.
            getUseCaseCallback().onSuccess(new ResponseValue(info));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    /**
     * Empty because the request takes no input; SearchPresenter still creates a new one on each
     * start.
     */
    public static class RequestValues implements UseCase.RequestValues {
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final SearchWordsInfo searchWordsInfo;

        public ResponseValue(SearchWordsInfo searchWordsInfo) {
            this.searchWordsInfo = searchWordsInfo;
        }

        public SearchWordsInfo getSearchWordsInfo() {
            return searchWordsInfo;
        }
    }
}
