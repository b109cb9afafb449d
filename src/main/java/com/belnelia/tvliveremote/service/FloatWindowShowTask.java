package com.belnelia.tvliveremote.service;

import android.text.TextUtils;

/**
 * Shows or hides the float window (visible is a View visibility constant). An empty title keeps the
 * previous one; the message always replaces the old text. Runs on the main thread.
 */
class FloatWindowShowTask implements Runnable {
	private final String title;
	private final String message;
	private final int visible;

	FloatWindowShowTask(String title, String message, int visible) {
		this.title = title;
		this.message = message;
		this.visible = visible;
	}

	@Override
	public void run() {
		if (BusinessService.floatWindowLayout != null) {
			if (!TextUtils.isEmpty(title)) {
				BusinessService.marqueeTitleView.setText(title);
			}
			BusinessService.marqueeMessageView.setText(message);
			BusinessService.floatWindowLayout.setVisibility(visible);
		}
	}
}
