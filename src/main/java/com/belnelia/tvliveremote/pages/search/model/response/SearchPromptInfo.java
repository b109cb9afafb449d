/*
 * Holds the keywords suggested for typed text; SearchPresenter passes it on only while that text
 * is still the latest asked.
 */
package com.belnelia.tvliveremote.pages.search.model.response;

import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.search.model.dto.SearchPromptBean;

import java.util.List;

/**
 * Answer of getSearchPrompt: {"ret":"0","retInfo":"...","result":[{"keyWord":"..."}]}.
 */
public class SearchPromptInfo extends BaseInfo {

    private List<SearchPromptBean> result;

    public List<SearchPromptBean> getResult() {
        return result;
    }
}
