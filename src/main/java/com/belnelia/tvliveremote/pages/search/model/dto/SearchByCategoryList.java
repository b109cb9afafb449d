package com.belnelia.tvliveremote.pages.search.model.dto;

import java.util.List;

/**
 * The assets of one category (film, series ...) found by a search.
 */
public class SearchByCategoryList {

    private String categoryName;
    private List<SearchByCategoryBean> result;

    public String getCategoryName() {
        return categoryName;
    }

    public List<SearchByCategoryBean> getResult() {
        return result;
    }
}
