package com.belnelia.tvliveremote.pages.search;

import com.belnelia.tvliveremote.pages.search.model.response.SearchInfo;

/**
 * The panel under the search box: prompt words, hot words or the assets found.
 */
public interface SearchResultContract {

    interface View {
        void setPresenter(Presenter presenter);

        /**
         * Shows the assets found, by category merged into one list; null shows the no-result text.
         */
        void updateSearchResult(SearchInfo info);

        boolean isAssetShowing();

        /**
         * True when the focused list has its last item selected.
         */
        boolean isResultFocus();
    }

    interface Presenter {
        void search(String keyword);
    }
}
