package com.belnelia.tvliveremote.jsonbeen;

/**
 * One configuration entry. The fields stay spelled pramKey and pramValue; renaming them changes
 * the bean property names. rank is an int.
 */
public class ConfigInfoBean$DatasEntity$ParamInfoListEntity {
    private int rank;
    private String version;
    private String pramValue;
    private String pramKey;
    private String remark;

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPramValue(String pramValue) {
        this.pramValue = pramValue;
    }

    public void setPramKey(String pramKey) {
        this.pramKey = pramKey;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getRank() {
        return rank;
    }

    public String getVersion() {
        return version;
    }

    public String getPramValue() {
        return pramValue;
    }

    public String getPramKey() {
        return pramKey;
    }

    public String getRemark() {
        return remark;
    }
}
