/*
 * Plain holder for a result code, result text and date-time string, all kept as strings and null
 * until set. No parsing or validation happens here.
 */
package com.belnelia.nmagent.bean;

public class SystemTimeInfo {
	public SystemTimeInfo() {
		
	}
	public String getDateTime() {
		return dateTime;
	}
	public String getRet() {
		return ret;
	}
	public String getRetInfo() {
		return retInfo;
	}
	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}
	public void setRet(String ret) {
		this.ret = ret;
	}
	public void setRetInfo(String retInfo) {
		this.retInfo = retInfo;
	}
	private String ret;
	private String retInfo;
	private String dateTime;

}
