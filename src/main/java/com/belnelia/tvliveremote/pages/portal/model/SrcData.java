package com.belnelia.tvliveremote.pages.portal.model;

import java.io.Serializable;

/**
 * How a source app plays an asset: a hidden "am" command (see AmUtils.getHiddenCmd).
 */
public class SrcData implements Serializable {

    private String cmd;

    public String getCmd() {
        return cmd;
    }
}
