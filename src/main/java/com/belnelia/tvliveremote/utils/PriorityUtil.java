package com.belnelia.tvliveremote.utils;

import com.belnelia.base.util.CommonUtil;
import com.belnelia.tvliveremote.service.PriorityService;

public class PriorityUtil {
	/**
	 * 提升app进程优先级
	 */
	public static void startForeground() {
		if (CommonUtil.isYahaChannel() || CommonUtil.isLemeChannel()) {
			return;
		}
		PriorityService.start();
	}

	/**
	 * 恢复app进程优先级
	 */
	public static void stopForeground() {
		if (CommonUtil.isYahaChannel() || CommonUtil.isLemeChannel()) {
			return;
		}
		PriorityService.stop();
	}
}
