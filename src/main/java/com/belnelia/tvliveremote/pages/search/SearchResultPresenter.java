/*
 * Runs a keyword search through the use case handler and hands the view either the answer or null,
 * which the view shows as its no-result text. A successful answer is first checked by hasAssets. A
 * failure is logged under TAG and then handled as no result, so a failed search still replaces
 * what the panel showed.
 */
package com.belnelia.tvliveremote.pages.search;

import com.belnelia.UseCase;
import com.belnelia.UseCaseHandler;
import com.belnelia.base.util.LogUtil;
import com.belnelia.tvliveremote.pages.search.model.dto.SearchByCategoryList;
import com.belnelia.tvliveremote.pages.search.model.response.SearchInfo;
import com.belnelia.tvliveremote.pages.search.usecase.GetSearchInfo;

/**
 * Searches a keyword and shows the assets found; an answer with no asset (or a failed search)
 * shows the no-result text.
 */
public class SearchResultPresenter implements SearchResultContract.Presenter {

    private static final String TAG = "SearchResultPresenter";

    private final UseCaseHandler mUseCaseHandler;
    private final SearchResultContract.View mView;
    private final GetSearchInfo mGetSearchInfo;

    public SearchResultPresenter(UseCaseHandler useCaseHandler, SearchResultContract.View view, GetSearchInfo getSearchInfo) {
        mUseCaseHandler = useCaseHandler;
        mView = view;
        mGetSearchInfo = getSearchInfo;
        mView.setPresenter(this);
    }

    @Override
    public void search(String keyword) {
        mUseCaseHandler.execute(mGetSearchInfo, new GetSearchInfo.RequestValues(keyword),
                new UseCase.UseCaseCallback<GetSearchInfo.ResponseValue>() {
                    @Override
                    public void onSuccess(GetSearchInfo.ResponseValue response) {
                        SearchInfo info = response.getSearchInfo();
                        mView.updateSearchResult(hasAssets(info) ? info : null);
                    }

                    @Override
                    public void onError(Exception e) {
                        LogUtil.e(TAG, "search failed: " + e.getMessage());
                        // Passing null here gives the no-result text, the same as an answer
                        // without assets.
                        mView.updateSearchResult(null);
                    }
                });
    }

    /**
     * The view merges every category into the first one, so the first must be there with a list.
     */
    private static boolean hasAssets(SearchInfo info) {
        // A null or empty category list, or a first entry with no list, counts as nothing found. A
        // first entry whose list is empty still passes this check.
        if (info.getResult() == null || info.getResult().isEmpty()
                || info.getResult().get(0) == null || info.getResult().get(0).getResult() == null) {
            return false;
        }
        // After that, one category with at least one asset is enough: [{A, []}, {B, [x]}] gives
        // true, while [{A, []}] gives false.
        for (SearchByCategoryList category : info.getResult()) {
            if (category != null && category.getResult() != null && !category.getResult().isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
