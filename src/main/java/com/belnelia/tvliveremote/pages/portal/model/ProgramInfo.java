package com.belnelia.tvliveremote.pages.portal.model;

import java.util.List;

/**
 * A program with its episodes. A first episode with number "0" marks a program that shows a list
 * of related programs instead of episodes.
 */
public class ProgramInfo {

    private String id;
    private String name;
    private List<SubProgram> subs;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubProgram> getSubs() {
        return subs;
    }
}
