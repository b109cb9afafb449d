package com.belnelia.nmagent.bean;

import android.os.Build;
import android.text.TextUtils;

import com.belnelia.base.util.CommonUtil;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.nmagent.util.DeviceUtil;

/**
 * Identity of this box as the agent reports it. build() fills every field; city, region and ISP are
 * not known on the box and stay empty.
 */
public class DeviceInfo {

	public static DeviceInfo build() {
		DeviceInfo info = new DeviceInfo();
		info.serialNumber = DeviceUtil.getSerialNumber();
		info.mac = TextUtils.isEmpty(DeviceUtil.getMac()) ? "000000000000" : DeviceUtil.getMac();
		// The same service type the alarms carry: YNB on the yaha channel, else TV.
		info.terminalType = CommonUtil.isYahaChannel() ? "YNB" : "TV";
		info.hardwareVersion = Build.HARDWARE;
		info.brand = Build.BRAND;
		info.model = Build.MODEL;
		info.systemVersion = Build.VERSION.RELEASE;
		info.appVersion = PackageUtil.getVersionName();
		info.city_id = "";
		info.region_id = "";
		info.isp = "";
		return info;
	}

	public String getSerialNumber() {
		return serialNumber;
	}
	public String getMac() {
		return mac;
	}
	public String getTerminalType() {
		return terminalType;
	}
	public String getHardwareVersion() {
		return hardwareVersion;
	}
	public String getBrand() {
		return brand;
	}
	public String getModel() {
		return model;
	}
	public String getSystemVersion() {
		return systemVersion;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public String getCity_id() {
		return city_id;
	}
	public String getRegion_id() {
		return region_id;
	}
	public String getIsp() {
		return isp;
	}

	private String serialNumber;
	private String mac;
	private String terminalType;
	private String hardwareVersion;
	private String brand;
	private String model;
	private String systemVersion;
	private String appVersion;
	private String city_id;
	private String region_id;
	private String isp;
}
