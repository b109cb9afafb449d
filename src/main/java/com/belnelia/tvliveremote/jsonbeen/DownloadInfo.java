/*
 * Mutable holder for one download task: four string fields, each with a plain getter and setter
 * that neither checks nor copies values, so any field stays null until its setter runs.
 */
package com.belnelia.tvliveremote.jsonbeen;

/**
 * One download task: app name, package name, APK URL and icon URL.
 */
public class DownloadInfo {
	private String appName;
	private String packageName;
	private String url;
	private String iconUrl;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
