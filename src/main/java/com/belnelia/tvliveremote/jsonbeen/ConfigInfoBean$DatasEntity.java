package com.belnelia.tvliveremote.jsonbeen;

import java.util.List;

/**
 * Holds the user record and the ordered list of parameter entries.
 */
public class ConfigInfoBean$DatasEntity {
    private ConfigInfoBean$DatasEntity$UserEntity user;
    private List<ConfigInfoBean$DatasEntity$ParamInfoListEntity> paramInfoList;
    /**
     * The element type is unknown. Reads need a cast, and only null can be added through this
     * reference.
     */
    private List<?> zoneFreqList;

    public void setUser(ConfigInfoBean$DatasEntity$UserEntity user) {
        this.user = user;
    }

    public void setParamInfoList(List<ConfigInfoBean$DatasEntity$ParamInfoListEntity> paramInfoList) {
        this.paramInfoList = paramInfoList;
    }

    public void setZoneFreqList(List<?> zoneFreqList) {
        this.zoneFreqList = zoneFreqList;
    }

    public ConfigInfoBean$DatasEntity$UserEntity getUser() {
        return user;
    }

    public List<ConfigInfoBean$DatasEntity$ParamInfoListEntity> getParamInfoList() {
        return paramInfoList;
    }

    public List<?> getZoneFreqList() {
        return zoneFreqList;
    }


}
