package com.belnelia.tvliveremote.jsonbeen;

/**
 * Values are kept as given, without checks or conversion. Fields typed Object hold whatever the
 * filler supplied, so callers must check the type before casting.
 */
public class ConfigInfoBean$DatasEntity$UserEntity {
    /**
     * synced is an int, while normal and userGray are booleans with is-style getters.
     */
    private int synced;
    private String bossStatus;
    private String bindDeviceNo;
    private String token;
    private Object logo;
    private boolean normal;
    private String userCode;
    private Object smartCardID;
    private Object serialNo;
    private Object stbSn;
    private String isTest;
    private Object cityCode;
    private Object email;
    private Object bossUserName;
    /**
     * gray and isTest are Strings, so compare them as text, not as booleans.
     */
    private String gray;
    /**
     * passwd and token are plain String fields, returned unchanged by their getters. They appear
     * anywhere an instance is printed or serialized field by field.
     */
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
    /**
     * loginTime and createTime stay as text; nothing here parses them.
     */
    private String loginTime;
    private Object nickName;
    private String createTime;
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
