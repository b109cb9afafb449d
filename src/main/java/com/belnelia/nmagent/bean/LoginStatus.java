package com.belnelia.nmagent.bean;

/**
 * XMPP login status of this box as the FUC server sees it: "online" or "offline".
 */
public class LoginStatus extends BaseResp {
	private String status;

	public String getStatus() {
		return status;
	}
}
