package com.belnelia.tvliveremote.jsonbeen;

/**
 * Per the sample above, ret "0" comes with the success message. ret is a String, so compare it as
 * text.
 */
public class ConfigInfoBean {

    /**
     * ret : 0
     * retInfo : 请求成功
     */

    private ConfigInfoBean$DatasEntity datas;
    private String ret;
    private String retInfo;

    public void setDatas(ConfigInfoBean$DatasEntity datas) {
        this.datas = datas;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }

    public ConfigInfoBean$DatasEntity getDatas() {
        return datas;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }
}
