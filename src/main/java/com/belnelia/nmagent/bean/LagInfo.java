/*
 * Describes one playback lag report and is Serializable so it can be passed as a whole. build()
 * fills in the app package and version, device identity, report time and module id. It sets the
 * playback-specific fields to empty or fixed values and picks lagType from the app's channel
 * meta-data. Callers then overwrite whatever fields they know.
 */
package com.belnelia.nmagent.bean;

import com.belnelia.nmagent.util.DeviceInfo;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.utils.AppUtil;

import java.io.Serializable;

import android.text.TextUtils;

public class LagInfo implements Serializable{
	public String getAppPackage() {
		return appPackage;
	}
	public String getAppVersion() {
		return appVersion;
	}
	public String getLagLength() {
		return lagLength;
	}
	public int getLagType() {
		return lagType;
	}
	public String getLogInfo() {
		return logInfo;
	}
	public String getMac() {
		return mac;
	}
	public String getModuleId() {
		return moduleId;
	}
	public String getMovieName() {
		return movieName;
	}
	public String getMovieProvider() {
		return movieProvider;
	}
	public String getPlayUrl() {
		return playUrl;
	}
	public int getPlayerType() {
		return playerType;
	}
	public long getRate() {
		return rate;
	}
	public String getReportTime() {
		return reportTime;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	public void setLagLength(String lagLength) {
		this.lagLength = lagLength;
	}
	public void setLagType(int lagType) {
		this.lagType = lagType;
	}
	public void setLogInfo(String logInfo) {
		this.logInfo = logInfo;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}
	public void setMovieName(String movieName) {
		this.movieName = movieName;
	}
	public void setMovieProvider(String movieProvider) {
		this.movieProvider = movieProvider;
	}
	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}
	public void setPlayerType(int playerType) {
		this.playerType = playerType;
	}
	public void setRate(long rate) {
		this.rate = rate;
	}
	public void setReportTime(String reportTime) {
		this.reportTime = reportTime;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	/**
	 * Reads TVLiveApplication.getAppContext() several times, so the application context must
	 * already be set before this is called.
	 */
	public static LagInfo build() {
		LagInfo info = new LagInfo();
		info.setAppVersion(DeviceInfo.getAppVersion(
				TVLiveApplication.getAppContext(), 
				TVLiveApplication.getAppContext().getPackageName()));
		info.setAppPackage(TVLiveApplication.getAppContext().getPackageName());
		info.setSerialNumber(DeviceInfo.getSerialNumber());
		// An empty MAC becomes twelve zeros.
		info.setMac(TextUtils.isEmpty(DeviceInfo.getMac())?"000000000000":DeviceInfo.getMac());
		info.setReportTime(DeviceInfo.getCurrentTime());
		info.setModuleId(DeviceInfo.getModuleId());
		
		// These text fields start as empty strings rather than null. A report sent without them
		// being filled still carries every field.
		info.setLagLength("");
		info.setLogInfo("");
		info.setMovieName("");
		info.setMovieProvider("");
		info.setPlayerType(1);
		info.setPlayUrl("");
		// playerType starts at 1 and rate at 0 until the caller sets real values.
		info.setRate(0);
		
		// Comparing from the literal side means a missing meta-data value (null) simply yields
		// false. So lagType is 1 only for the "yaha" channel and 2 for every other or absent
		// channel.
		if("yaha".equals(AppUtil.getMetaData("UMENG_CHANNEL"))) {
			info.setLagType(1);
		} else {
			info.setLagType(2);
		}
		
		return info;
	}
	
	private String appPackage;
	private String appVersion;
	private String lagLength;
	private int lagType;
	private String logInfo;
	private String mac;
	private String moduleId;
	private String movieName;
	private String movieProvider;
	private String playUrl;
	private int playerType;
	private long rate;
	private String reportTime;
	private String serialNumber;

}
