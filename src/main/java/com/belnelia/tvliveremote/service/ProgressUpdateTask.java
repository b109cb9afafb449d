package com.belnelia.tvliveremote.service;

/**
 * Sets the float window's round progress (0..100). Runs on the main thread.
 */
class ProgressUpdateTask implements Runnable {
	private final int progress;

	ProgressUpdateTask(int progress) {
		this.progress = progress;
	}

	@Override
	public void run() {
		if (BusinessService.roundProgressView != null) {
			BusinessService.roundProgressView.setProgress(progress);
		}
	}
}
