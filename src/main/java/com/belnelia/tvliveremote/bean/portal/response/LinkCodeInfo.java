package com.belnelia.tvliveremote.bean.portal.response;

/**
 * Answer of the UMS getVerfiyCode request: {"ret":"0","retInfo":"...","verifyCode":"..."}.
 * The verify code is the link code a phone types in to pair with this TV.
 */
public class LinkCodeInfo extends BaseInfo {

    private String verifyCode;

    public String getVerifyCode() {
        return verifyCode;
    }
}
