package com.belnelia.tvliveremote.pages.search.model.response;

import java.io.Serializable;
import java.util.List;

/**
 * The hot words of one field ("video" for films and series).
 */
public class WordsBean implements Serializable {

    private String fieldCode;
    private List<String> hotList;

    public String getFieldCode() {
        return fieldCode;
    }

    public List<String> getHotList() {
        return hotList;
    }
}
