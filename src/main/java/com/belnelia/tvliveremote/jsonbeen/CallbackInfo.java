package com.belnelia.tvliveremote.jsonbeen;

/**
 * Callback sent to the phone: action is the callback name (e.g. install.callback), packageName the
 * app it is about, status the result.
 */
public class CallbackInfo {
	private String action;
	private String packageName;
	private boolean status;

	public void setAction(String action) {
		this.action = action;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}
}
