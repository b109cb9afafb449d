/*
 * Drives the search dialog's suggestions: start asks for the hot words, prompt asks for keywords
 * that complete the typed text, and both go through the use case handler. mPromptText is the state
 * the two share. start clears it and prompt sets it, so each call makes the answers of earlier
 * calls stale, and the view is shown only answers that still match it.
 */
package com.belnelia.tvliveremote.pages.search;

import android.text.TextUtils;

import com.belnelia.UseCaseDefaultCallback;
import com.belnelia.UseCaseHandler;
import com.belnelia.tvliveremote.pages.search.usecase.GetSearchPromptInfo;
import com.belnelia.tvliveremote.pages.search.usecase.GetSearchWordsInfo;

/**
 * Loads the hot words and the prompted keywords of the search dialog.
 */
public class SearchPresenter implements SearchContract.Presenter {

    private final UseCaseHandler mUseCaseHandler;
    private final SearchContract.View mView;
    private final GetSearchPromptInfo mGetSearchPromptInfo;
    private final GetSearchWordsInfo mGetSearchWordsInfo;

    /**
     * The text the latest prompt was asked for; older answers are dropped.
     */
    private String mPromptText = "";

    public SearchPresenter(UseCaseHandler useCaseHandler, SearchContract.View view,
                           GetSearchPromptInfo getSearchPromptInfo, GetSearchWordsInfo getSearchWordsInfo) {
        mUseCaseHandler = useCaseHandler;
        mView = view;
        mGetSearchPromptInfo = getSearchPromptInfo;
        mGetSearchWordsInfo = getSearchWordsInfo;
        mView.setPresenter(this);
    }

    @Override
    public void start() {
        // Clearing first also drops any prompt answer still on its way, because its text no longer
        // equals "". An empty prompt is routed here for the same reason.
        mPromptText = "";
        mUseCaseHandler.execute(mGetSearchWordsInfo, new GetSearchWordsInfo.RequestValues(),
                new UseCaseDefaultCallback<GetSearchWordsInfo.ResponseValue>() {
                    @Override
                    public void onSuccess(GetSearchWordsInfo.ResponseValue response) {
                        // Hot words that arrive after typing has begun are dropped, so they never
                        // cover the prompt list.
                        if (mPromptText.isEmpty()) {
                            mView.showSearchWords(response.getSearchWordsInfo());
                        }
                    }
                });
    }

    @Override
    public void prompt(final String text) {
        if (TextUtils.isEmpty(text)) {
            start();
            return;
        }
        mPromptText = text;
        mUseCaseHandler.execute(mGetSearchPromptInfo, new GetSearchPromptInfo.RequestValues(text),
                new UseCaseDefaultCallback<GetSearchPromptInfo.ResponseValue>() {
                    @Override
                    public void onSuccess(GetSearchPromptInfo.ResponseValue response) {
                        // Compares against the text captured for this request. Typing "ab" then
                        // "abc" sets mPromptText to "abc", so a late answer for "ab" is ignored.
                        if (text.equals(mPromptText)) {
                            mView.showSearchPrompt(response.getSearchPromptInfo());
                        }
                    }
                });
    }
}
