/*
 * Adds the poster list to the inherited ret/retInfo status; RecommendCallback uses it only when
 * isSuccess is true and the list is not null.
 */
package com.belnelia.tvliveremote.bean.portal.response;

import com.belnelia.tvliveremote.pages.portal.model.Poster;

import java.util.List;

/**
 * Answer of the EPG getRecommendPoster request:
 * {"ret":"0","retInfo":"...","posterList":[{"name":"...","link":"http://..."}]}.
 */
public class PostersInfo extends BaseInfo {

    private List<Poster> posterList;

    public List<Poster> getPosterList() {
        return posterList;
    }
}
