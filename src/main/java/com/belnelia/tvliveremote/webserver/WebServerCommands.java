package com.belnelia.tvliveremote.webserver;

/**
 * Play tasks that BusinessService is sent, done by AppManager: a task installs the player app the
 * phone asked for (download, installer, callbacks), stopping one uninstalls it, and each change
 * re-arms AppManager's watchdog.
 */
public class WebServerCommands {

	public static void startPlayTask(String clientIp, String url, String packageName, String appName,
			boolean isWaitForPlay, String iconUrl, String sessionId) {
		AppManager.sendDownloadMsg(clientIp, url, packageName, appName, isWaitForPlay, iconUrl, sessionId);
	}

	public static void stopPlayTask(String packageName) {
		AppManager.uninstallApp(packageName);
	}

	public static void refreshState() {
		AppManager.startCheck();
	}
}
