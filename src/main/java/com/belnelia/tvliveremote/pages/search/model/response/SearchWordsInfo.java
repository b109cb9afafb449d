/*
 * Holds the hot words grouped per field; SearchPresenter shows them only while nothing has been
 * typed.
 */
package com.belnelia.tvliveremote.pages.search.model.response;

import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import java.util.List;

/**
 * Answer of getSearchWords: {"ret":"0","retInfo":"...","words":[{"fieldCode":"video","hotList":["..."]}]}.
 */
public class SearchWordsInfo extends BaseInfo {

    private List<WordsBean> words;

    public List<WordsBean> getWords() {
        return words;
    }
}
