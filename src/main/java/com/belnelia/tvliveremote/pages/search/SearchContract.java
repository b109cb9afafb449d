package com.belnelia.tvliveremote.pages.search;

import com.belnelia.tvliveremote.pages.search.model.response.SearchPromptInfo;
import com.belnelia.tvliveremote.pages.search.model.response.SearchWordsInfo;

/**
 * The search dialog: a search box over a result panel that shows the hot words until something
 * is typed, then the keywords prompted for it.
 */
public interface SearchContract {

    interface View {
        void setPresenter(Presenter presenter);

        void showSearchWords(SearchWordsInfo searchWordsInfo);

        void showSearchPrompt(SearchPromptInfo searchPromptInfo);
    }

    interface Presenter {
        /**
         * Loads the hot words.
         */
        void start();

        /**
         * Loads the keywords prompted for what has been typed; empty text shows the hot words.
         */
        void prompt(String text);
    }
}
