package com.belnelia.tvliveremote.bean.player.response;

/**
 * Answer of a tinyurl lookup: ret "0" and the long address in result (or, for a Baidu-Yun address,
 * the Base64 of a BaiduYunPan JSON).
 */
public class LongUrlInfo {
    private String ret;
    private String retInfo;
    private String result;

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public String getResult() {
        return result;
    }
}
