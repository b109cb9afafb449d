package com.belnelia.tvliveremote.pages.search.model.dto;

import java.io.Serializable;

/**
 * One keyword suggested for what has been typed.
 */
public class SearchPromptBean implements Serializable {

    private String keyWord;

    public String getKeyWord() {
        return keyWord;
    }
}
