/*
 * Carries one heartbeat snapshot of device identity and load figures. The static build() factory
 * fills it from DeviceInfo at call time, and the rest are plain accessors over the private fields
 * at the end of the class.
 */
package com.belnelia.nmagent.bean;

import android.text.TextUtils;

import com.belnelia.nmagent.util.DeviceInfo;

public class HeartBeatInfo {
	
	/**
	 * Each call reads fresh values, so two builds made at different moments differ in time and
	 * load figures. diskUsed is never set here and stays 0.0f unless setDiskUsed is called
	 * afterwards.
	 */
	public static HeartBeatInfo build() {
		HeartBeatInfo info = new HeartBeatInfo();
		info.setSerialNumber(DeviceInfo.getSerialNumber());
		// getMac() is called twice. A null or empty result is replaced by twelve zeros, so the
		// field is never empty.
		info.setMac(TextUtils.isEmpty(DeviceInfo.getMac())?"000000000000":DeviceInfo.getMac());
		info.setStatusTime(DeviceInfo.getCurrentTime());
		info.setCpuUsed(DeviceInfo.getCpuUsed());
		info.setMemUsed(DeviceInfo.getMemUsed());
		info.setNetUsed(DeviceInfo.getNetUsed());
		return info;
	}
	
	public float getCpuUsed() {
		return cpuUsed;
	}
	public float getDiskUsed() {
		return diskUsed;
	}
	public String getMac() {
		return mac;
	}
	public float getMemUsed() {
		return memUsed;
	}
	public float getNetUsed() {
		return netUsed;
	}
	public String getSerialNumber() {
		return serialNumber;
	}
	public String getStatusTime() {
		return statusTime;
	}
	public void setCpuUsed(float cpuUsed) {
		this.cpuUsed = cpuUsed;
	}
	public void setDiskUsed(float diskUsed) {
		this.diskUsed = diskUsed;
	}
	public void setMac(String mac) {
		this.mac = mac;
	}
	public void setMemUsed(float memUsed) {
		this.memUsed = memUsed;
	}
	public void setNetUsed(float netUsed) {
		this.netUsed = netUsed;
	}
	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	public void setStatusTime(String statusTime) {
		this.statusTime = statusTime;
	}
	
	private String serialNumber;
	private String mac;
	private String statusTime;
	private float cpuUsed;
	private float diskUsed;
	private float memUsed;
	private float netUsed;

}
