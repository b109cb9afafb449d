/*
 * Holds a search answer's categories; result may be null or empty, which SearchResultPresenter
 * treats as nothing found.
 */
package com.belnelia.tvliveremote.pages.search.model.response;

import com.belnelia.tvliveremote.bean.portal.response.BaseInfo;
import com.belnelia.tvliveremote.pages.search.model.dto.SearchByCategoryList;

import java.util.List;

/**
 * Answer of search: {"ret":"0","retInfo":"...","result":[{"categoryName":"...","result":[...]}]}.
 */
public class SearchInfo extends BaseInfo {

    private List<SearchByCategoryList> result;

    public List<SearchByCategoryList> getResult() {
        return result;
    }
}
