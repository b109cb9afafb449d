package com.belnelia.tvliveremote.service;

import com.belnelia.nmagent.bean.ConfigInfo;
import com.belnelia.nmagent.proxy.xmpp.XMPPConfig;
import com.belnelia.nmagent.proxy.xmpp.XMPPUtil;

/**
 * One second of the app's clock. Every INTERVAL_LOGIN_DEFAULT seconds it asks for the XMPP login,
 * which logs in when the box is not connected and otherwise only keeps the session alive (XMPPUtil
 * lets one such call through per minute). The next second is scheduled until cancelTick.
 */
class TimeTask implements Runnable {

	private long seconds;

	@Override
	public void run() {
		seconds++;
		if (seconds % ConfigInfo.INTERVAL_LOGIN_DEFAULT == 0) {
			XMPPUtil.login(XMPPConfig.getUsername(), XMPPConfig.getPassword(), false);
		}
		TimeService.scheduleTick();
	}
}
