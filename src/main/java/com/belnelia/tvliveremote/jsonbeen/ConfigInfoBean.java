/*
 * Holds a reply in three levels: ret and retInfo as strings beside one DatasEntity, which holds a
 * UserEntity and two lists. Every class here only stores and returns values. Setters keep the
 * reference they get, with no copy or null check, and getters hand the same reference back, so
 * changes made through a returned list show in the bean. Fields never set read null, 0 or false.
 * The nested classes are static, so each can be built without an outer instance.
 */
package com.belnelia.tvliveremote.jsonbeen;

import java.util.List;

public class ConfigInfoBean {

    /**
     * ret : 0
     * retInfo : 请求成功
     */

    private DatasEntity datas;
    /**
     * Kept as a String, so a code such as the 0 in the sample is compared as the text "0", not as
     * a number.
     */
    private String ret;
    private String retInfo;

    /**
     * Replaces the whole nested block at once; the old DatasEntity is not merged with the new one.
     */
    public void setDatas(DatasEntity datas) {
        this.datas = datas;
    }

    public void setRet(String ret) {
        this.ret = ret;
    }

    public void setRetInfo(String retInfo) {
        this.retInfo = retInfo;
    }

    /**
     * Null until setDatas is called, and setDatas(null) puts it back to null, so callers check it
     * before reaching user or the lists.
     */
    public DatasEntity getDatas() {
        return datas;
    }

    public String getRet() {
        return ret;
    }

    public String getRetInfo() {
        return retInfo;
    }

    public static class DatasEntity {
        private UserEntity user;
        /**
         * Each row carries a pramKey with its pramValue plus rank, version and remark. The list
         * keeps whatever order it was set in, and nothing here sorts by rank or merges rows that
         * share a key.
         */
        private List<ParamInfoListEntity> paramInfoList;
        /**
         * Wildcard element type: items read from it are only Object and must be checked before a
         * cast, and nothing but null can be added through this reference.
         */
        private List<?> zoneFreqList;

        public void setUser(UserEntity user) {
            this.user = user;
        }

        public void setParamInfoList(List<ParamInfoListEntity> paramInfoList) {
            this.paramInfoList = paramInfoList;
        }

        /**
         * Accepts a list of any element type, so any List can be stored here.
         */
        public void setZoneFreqList(List<?> zoneFreqList) {
            this.zoneFreqList = zoneFreqList;
        }

        public UserEntity getUser() {
            return user;
        }

        /**
         * Returns the stored list itself, which is null if never set and may also be empty.
         */
        public List<ParamInfoListEntity> getParamInfoList() {
            return paramInfoList;
        }

        public List<?> getZoneFreqList() {
            return zoneFreqList;
        }

        public static class ParamInfoListEntity {
            /**
             * Plain int, so a row with no rank reads 0 and cannot be told apart from one ranked 0.
             */
            private int rank;
            private String version;
            /**
             * Both pramKey and pramValue are strings, so a number or flag held here has to be
             * parsed by the reader.
             */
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

        /**
         * Mix of typed and Object fields: the strings, ints and booleans have fixed types, while
         * the Object ones take any value and give back Object, so code reading them checks the
         * runtime type first.
         */
        public static class UserEntity {
            /**
             * Int that stays 0 until setSynced is called.
             */
            private int synced;
            private String bossStatus;
            private String bindDeviceNo;
            private String token;
            private Object logo;
            /**
             * The boolean getters use the is prefix, isNormal and isUserGray, not getNormal; both
             * read false when never set.
             */
            private boolean normal;
            private String userCode;
            private Object smartCardID;
            private Object serialNo;
            private Object stbSn;
            /**
             * isTest is a String, not a boolean, so its getter is getIsTest and any flag value
             * comes back as text.
             */
            private String isTest;
            private Object cityCode;
            private Object email;
            private Object bossUserName;
            /**
             * gray is a String read by getGray and is separate from the boolean userGray read by
             * isUserGray; setting one never changes the other.
             */
            private String gray;
            private String passwd;
            private Object fee;
            private String mac;
            private String userName;
            private String productType;
            private Object remark;
            private Object phone;
            private Object sign;
            private Object demandData;
            private boolean userGray;
            private Object newSmartCardID;
            private Object cityName;
            private String loginTime;
            private Object nickName;
            /**
             * loginTime and createTime are Strings, so any date parsing or comparison happens
             * outside this class.
             */
            private String createTime;
            /**
             * userCodes is a single Object, not a list; a caller that expects several codes must
             * check what type it actually holds.
             */
            private Object userCodes;

            public void setSynced(int synced) {
                this.synced = synced;
            }

            public void setBossStatus(String bossStatus) {
                this.bossStatus = bossStatus;
            }

            public void setBindDeviceNo(String bindDeviceNo) {
                this.bindDeviceNo = bindDeviceNo;
            }

            public void setToken(String token) {
                this.token = token;
            }

            public void setLogo(Object logo) {
                this.logo = logo;
            }

            public void setNormal(boolean normal) {
                this.normal = normal;
            }

            public void setUserCode(String userCode) {
                this.userCode = userCode;
            }

            public void setSmartCardID(Object smartCardID) {
                this.smartCardID = smartCardID;
            }

            public void setSerialNo(Object serialNo) {
                this.serialNo = serialNo;
            }

            public void setStbSn(Object stbSn) {
                this.stbSn = stbSn;
            }

            public void setIsTest(String isTest) {
                this.isTest = isTest;
            }

            public void setCityCode(Object cityCode) {
                this.cityCode = cityCode;
            }

            public void setEmail(Object email) {
                this.email = email;
            }

            public void setBossUserName(Object bossUserName) {
                this.bossUserName = bossUserName;
            }

            public void setGray(String gray) {
                this.gray = gray;
            }

            public void setPasswd(String passwd) {
                this.passwd = passwd;
            }

            public void setFee(Object fee) {
                this.fee = fee;
            }

            public void setMac(String mac) {
                this.mac = mac;
            }

            public void setUserName(String userName) {
                this.userName = userName;
            }

            public void setProductType(String productType) {
                this.productType = productType;
            }

            public void setRemark(Object remark) {
                this.remark = remark;
            }

            public void setPhone(Object phone) {
                this.phone = phone;
            }

            public void setSign(Object sign) {
                this.sign = sign;
            }

            public void setDemandData(Object demandData) {
                this.demandData = demandData;
            }

            public void setUserGray(boolean userGray) {
                this.userGray = userGray;
            }

            public void setNewSmartCardID(Object newSmartCardID) {
                this.newSmartCardID = newSmartCardID;
            }

            public void setCityName(Object cityName) {
                this.cityName = cityName;
            }

            public void setLoginTime(String loginTime) {
                this.loginTime = loginTime;
            }

            public void setNickName(Object nickName) {
                this.nickName = nickName;
            }

            public void setCreateTime(String createTime) {
                this.createTime = createTime;
            }

            public void setUserCodes(Object userCodes) {
                this.userCodes = userCodes;
            }

            public int getSynced() {
                return synced;
            }

            public String getBossStatus() {
                return bossStatus;
            }

            public String getBindDeviceNo() {
                return bindDeviceNo;
            }

            public String getToken() {
                return token;
            }

            public Object getLogo() {
                return logo;
            }

            public boolean isNormal() {
                return normal;
            }

            public String getUserCode() {
                return userCode;
            }

            public Object getSmartCardID() {
                return smartCardID;
            }

            public Object getSerialNo() {
                return serialNo;
            }

            public Object getStbSn() {
                return stbSn;
            }

            public String getIsTest() {
                return isTest;
            }

            public Object getCityCode() {
                return cityCode;
            }

            public Object getEmail() {
                return email;
            }

            public Object getBossUserName() {
                return bossUserName;
            }

            public String getGray() {
                return gray;
            }

            public String getPasswd() {
                return passwd;
            }

            public Object getFee() {
                return fee;
            }

            public String getMac() {
                return mac;
            }

            public String getUserName() {
                return userName;
            }

            public String getProductType() {
                return productType;
            }

            public Object getRemark() {
                return remark;
            }

            public Object getPhone() {
                return phone;
            }

            public Object getSign() {
                return sign;
            }

            public Object getDemandData() {
                return demandData;
            }

            public boolean isUserGray() {
                return userGray;
            }

            public Object getNewSmartCardID() {
                return newSmartCardID;
            }

            public Object getCityName() {
                return cityName;
            }

            public String getLoginTime() {
                return loginTime;
            }

            public Object getNickName() {
                return nickName;
            }

            public String getCreateTime() {
                return createTime;
            }

            public Object getUserCodes() {
                return userCodes;
            }
        }
    }
}
