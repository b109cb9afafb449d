package com.belnelia.tvliveremote.update.been;

/**
 * One application the update server knows, with its newest version.
 */
public class AppVersionsBean {

	private String application;
	private String version;

	public String getApplication() {
		return application;
	}

	public String getVersion() {
		return version;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
