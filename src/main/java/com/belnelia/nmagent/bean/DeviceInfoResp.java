package com.belnelia.nmagent.bean;

import java.util.Map;

/**
 * Answer to the box info report, with the config for this box: keys and defaults in {@link ConfigInfo}
 * (intervals in seconds, as strings).
 */
public class DeviceInfoResp extends BaseResp {
	private Map<String, String> configInfo;

	public Map<String, String> getConfigInfo() {
		return configInfo;
	}
}
