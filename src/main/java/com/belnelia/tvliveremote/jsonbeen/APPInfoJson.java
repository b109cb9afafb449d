package com.belnelia.tvliveremote.jsonbeen;

import java.util.List;

/**
 * App list answer: ret ("0" = OK, "100" = no apps), retInfo (error text) and appInfoData (the
 * apps).
 */
public class APPInfoJson {
	private String ret;
	private String retInfo;
	private List<APPInfo> appInfoData;

	public void setRet(String ret) {
		this.ret = ret;
	}

	public void setRetInfo(String retInfo) {
		this.retInfo = retInfo;
	}

	public void setAppInfoData(List<APPInfo> appInfoData) {
		this.appInfoData = appInfoData;
	}
}
