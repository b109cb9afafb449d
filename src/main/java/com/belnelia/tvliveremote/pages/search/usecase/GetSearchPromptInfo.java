/*
 * Fetches keyword suggestions for the text in RequestValues. It passes the parsed
 * SearchPromptInfo, wrapped in ResponseValue, to the use case callback, or the exception to
 * onError. SearchPresenter runs it only for non-empty text and discards answers whose text has
 * since changed.
 */
package com.belnelia.tvliveremote.pages.search.usecase;

import com.belnelia.UseCase;
import com.belnelia.tvliveremote.pages.portal.usecase.ServerUseCase;
import com.belnelia.tvliveremote.pages.search.model.response.SearchPromptInfo;

/**
 * Asks the EPG for keywords that complete what has been typed (getSearchPrompt?keyword=).
 */
public class GetSearchPromptInfo extends ServerUseCase<GetSearchPromptInfo.RequestValues, GetSearchPromptInfo.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        // onSuccess sits inside the try, so an exception from the success callback also ends up in
        // onError.
        try {
            SearchPromptInfo info = get(epgUrl("getSearchPrompt"), params("keyword", requestValues.keyword), SearchPromptInfo.class);
            getUseCaseCallback().onSuccess(new ResponseValue(info));
        } catch (Exception e) {
            getUseCaseCallback().onError(e);
        }
    }

    public static class RequestValues implements UseCase.RequestValues {
        /**
         * The keyword is sent exactly as given; there is no trimming or empty check here.
         */
        private final String keyword;

        public RequestValues(String keyword) {
            this.keyword = keyword;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final SearchPromptInfo searchPromptInfo;

        public ResponseValue(SearchPromptInfo searchPromptInfo) {
            this.searchPromptInfo = searchPromptInfo;
        }

        public SearchPromptInfo getSearchPromptInfo() {
            return searchPromptInfo;
        }
    }
}
