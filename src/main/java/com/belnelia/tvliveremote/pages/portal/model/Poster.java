package com.belnelia.tvliveremote.pages.portal.model;

/**
 * One recommended poster: its caption and the address of its image.
 */
public class Poster {

    private String name;

    private String link;

    public String getName() {
        return name;
    }

    public String getLink() {
        return link;
    }
}
