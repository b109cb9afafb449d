package com.belnelia.nmagent.bean.nms.request;

/**
 * Lag report the current player fills. It carries every field of the older report and adds the
 * app key, so the same upload path sends both.
 */
public class LagInfo extends com.belnelia.nmagent.bean.LagInfo {

	private String appkey;

	public String getAppkey() {
		return appkey;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}
}
