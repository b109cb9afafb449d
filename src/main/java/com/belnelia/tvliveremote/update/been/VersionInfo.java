/*
 * Holds a version response: an int return code, a message, and lists of app versions and params.
 * getParamValue looks up one param value by key.
 */
package com.belnelia.tvliveremote.update.been;

import java.util.Iterator;
import java.util.List;

public class VersionInfo {
	private static final String TAG = "VersionInfo";
	
	private List<AppVersionsBean> appVersions;
	private List<ParamsBean> params;
	private int ret;
	private String retInfo;

	public List<AppVersionsBean> getAppVersions() {
		return appVersions;
	}

	/**
	 * Scans the list in order and returns the value of the first param whose key matches. It
	 * returns null when params is null, empty or has no match. key must not be null because
	 * key.equals is called, while an entry with a null key is just skipped.
	 */
	public String getParamValue(String key){
		if(params == null || params.size() == 0) return null;
		for (ParamsBean item : params) {
			if(key.equals(item.getParamKey()))
				return item.getParamValue();
		}
		return null;
	}

	public List<ParamsBean> getParams() {
		return params;
	}

	public int getRet() {
		return ret;
	}

	public String getRetInfo() {
		return retInfo;
	}

	public void setAppVersions(List<AppVersionsBean> appVersions) {
		this.appVersions = appVersions;
	}

	public void setParams(List<ParamsBean> params) {
		this.params = params;
	}

	public void setRet(int ret) {
		this.ret = ret;
	}

	public void setRetInfo(String retInfo) {
		this.retInfo = retInfo;
	}

}
