package com.belnelia.tvliveremote.jsonbeen;

/**
 * Answer with ret ("0" = OK), progress (download progress 0..100, -1 = failed) and retInfo
 * (extra text).
 */
public class ProgressJson {
	private String ret;
	private String progress;
	private String retInfo;

	public void setRet(String ret) {
		this.ret = ret;
	}

	public void setProgress(String progress) {
		this.progress = progress;
	}

	public void setRetInfo(String retInfo) {
		this.retInfo = retInfo;
	}
}
