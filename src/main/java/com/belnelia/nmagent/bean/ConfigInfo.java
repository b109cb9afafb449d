/*
 * Holds preference keys and default values for two intervals, plus a default login interval.
 */
package com.belnelia.nmagent.bean;

public class ConfigInfo {
	public static final String INTERVAL_PLOY = "interval_ploy";
	public static final String INTERVAL_ASK = "interval_ask";
	public static final int INTERVAL_PLOY_DEFAULT = 60;
	public static final int INTERVAL_ASK_DEFAULT = 60;
	public static final int INTERVAL_LOGIN_DEFAULT = 10;
}
