package com.belnelia.tvliveremote.bean.portal.response;

import java.io.Serializable;

/**
 * The status every answer of the portal servers carries: ret "0" means success, retInfo says why
 * not.
 */
public class BaseInfo implements Serializable {

    private String ret;

    private String retInfo;

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public boolean isSuccess() {
        return "0".equals(ret);
    }
}
