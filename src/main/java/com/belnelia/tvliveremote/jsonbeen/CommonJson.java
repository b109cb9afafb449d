/*
 * Generic holder pairing two string fields, ret and status, with a payload of any type T, read and
 * written through plain accessors.
 */
package com.belnelia.tvliveremote.jsonbeen;

public class CommonJson<T> {
	private String ret;
	/**
	 * Nothing here checks or converts the payload; its type is fixed only by the caller's T.
	 */
	private T retInfo;
	private String status;
	
	public String getRet() {
		return ret;
	}
	
	public void setRet(String ret) {
		this.ret = ret;
	}
	
	public T getRetInfo() {
		return retInfo;
	}
	
	public void setRetInfo(T retInfo) {
		this.retInfo = retInfo;
	}
	
	public String getStatus() {
		return status;
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
}
