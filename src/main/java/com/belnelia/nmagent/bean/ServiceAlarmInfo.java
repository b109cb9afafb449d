/*
 * Describes one service alarm event and is Serializable. build() stamps the device serial number
 * and current time, and sets the service type from the channel meta-data. The caller must then set
 * the event code, level and content using the public constants. providerArea and serviceServerIp
 * stay null unless set explicitly.
 */
package com.belnelia.nmagent.bean;

import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.utils.AppUtil;

import java.io.Serializable;

public class ServiceAlarmInfo implements Serializable {
	/**
	 * Alarm levels are stored as numeric strings, not ints, because eventLevel is a String field.
	 */
	public static final String LEVEL_CRITICAL = "1";
	public static final String LEVEL_NORMAL = "3";
	
	/**
	 * Event codes run from "3001" to "3010" and are meant for setEventCode. build() does not
	 * choose one, so eventCode stays null until the caller sets it.
	 */
	public static final String ALARM_APP_DOWNLOAD = "3001";
	public static final String ALARM_PLAYER_LAG = "3002";
	public static final String ALARM_PLAYURL_ERROR = "3003";
	public static final String ALARM_UNZIP = "3004";
	public static final String ALARM_SELF_UPDATE = "3005";
	public static final String ALARM_APP_INSTALL = "3006";
	public static final String ALARM_APP_UNINSTALL = "3007";
	public static final String ALARM_PLAYER_ERROR = "3008";
	public static final String ALARM_PLAYER_START = "3009";
	public static final String ALARM_PLAYER_CRASH = "3010";
	/**
	 * These two values are private, so serviceType normally comes only from build(), unless a
	 * caller passes its own string to setServiceType.
	 */
	private static final String TYPE_TV = "TV";
	private static final String TYPE_YNB = "YNB";
	
	
	public static ServiceAlarmInfo build() {
		ServiceAlarmInfo info = new ServiceAlarmInfo();
		info.setSerialNumber(DeviceInfo.getSerialNumber());
		info.setEvenTime(DeviceInfo.getCurrentTime());
		// The same channel check as in LagInfo: "yaha" gives YNB; any other or missing channel
		// gives TV.
		if("yaha".equals(AppUtil.getMetaData("UMENG_CHANNEL"))) {
			info.setServiceType(TYPE_YNB);
		} else {
			info.setServiceType(TYPE_TV);
		}
		return info;
	}
	public String getEvenTime() {
		return evenTime;
	}
	public String getEventCode() {
		return eventCode;
	}
	public String getEventContent() {
		return eventContent;
	}
	public String getEventLevel() {
		return eventLevel;
	}
	public String getProviderArea() {
		return providerArea;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getServiceServerIp() {
		return serviceServerIp;
	}
	public String getServiceType() {
		return serviceType;
	}
	public void setEvenTime(String evenTime) {
		this.evenTime = evenTime;
	}
	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}
	public void setEventContent(String eventContent) {
		this.eventContent = eventContent;
	}
	public void setEventLevel(String eventLevel) {
		this.eventLevel = eventLevel;
	}
	public void setProviderArea(String providerArea) {
		this.providerArea = providerArea;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setServiceServerIp(String serviceServerIp) {
		this.serviceServerIp = serviceServerIp;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	private String evenTime;
	private String eventCode;
	private String eventContent;
	private String eventLevel;
	private String providerArea;
	private String serialNumber;
	private String serviceServerIp;
	private String serviceType;

}
