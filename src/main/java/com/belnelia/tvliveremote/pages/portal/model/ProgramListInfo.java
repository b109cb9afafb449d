package com.belnelia.tvliveremote.pages.portal.model;

/**
 * A program of a related/hot list; its id is the asset id of its detail screen.
 */
public class ProgramListInfo {

    private String id;
    private String name;
    private String imgHBig;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Address of the program's large landscape image.
     */
    public String getImgHBig() {
        return imgHBig;
    }
}
