/*
 * Holds a response's return code and message as strings, plus lists of ParamsBean and
 * UpdateinfoBean entries. The accessors only read and write fields, and any list that is never set
 * stays null.
 */
package com.belnelia.tvliveremote.update.been;

import java.util.List;

public class ResponseInfo {

	private String ret;
	private String retInfo;

	private List<ParamsBean> params;

	private List<UpdateinfoBean> updateinfo;

	public List<ParamsBean> getParams() {
		return params;
	}

	public String getRet() {
		return ret;
	}

	public String getRetInfo() {
		return retInfo;
	}

	public List<UpdateinfoBean> getUpdateinfo() {
		return updateinfo;
	}

	public void setParams(List<ParamsBean> params) {
		this.params = params;
	}

	public void setRet(String ret) {
		this.ret = ret;
	}

	public void setRetInfo(String retInfo) {
		this.retInfo = retInfo;
	}

	public void setUpdateinfo(List<UpdateinfoBean> updateinfo) {
		this.updateinfo = updateinfo;
	}

}
