package com.belnelia.nmagent.bean;

/**
 * Common answer of the agent's servers: ret "0" means OK, retInfo says why not.
 */
public class BaseResp {
	private String ret;
	private String retInfo;

	public String getRet() {
		return ret;
	}
	public String getRetInfo() {
		return retInfo;
	}
}
