package com.belnelia.tvliveremote.update.been;

/**
 * One key and value of the update server's params (e.g. the query intervals).
 */
public class ParamsBean {

	private String paramKey;
	private String paramValue;

	public String getParamKey() {
		return paramKey;
	}

	public String getParamValue() {
		return paramValue;
	}

	public void setParamKey(String paramKey) {
		this.paramKey = paramKey;
	}

	public void setParamValue(String paramValue) {
		this.paramValue = paramValue;
	}
}
