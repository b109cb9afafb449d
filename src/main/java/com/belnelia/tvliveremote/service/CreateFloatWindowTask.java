package com.belnelia.tvliveremote.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.utils.Tools;
import com.belnelia.tvliveremote.view.MarqueeTextView;
import com.belnelia.tvliveremote.view.RoundProgressView;

/**
 * Builds the download float window once: inflates it, finds its views and adds it hidden as a system
 * alert window in the lower right corner (the same place as the TV service's status window). Runs on the
 * main thread.
 */
class CreateFloatWindowTask implements Runnable {
	private static final int WIDTH = 307;
	private static final int HEIGHT = 113;
	private static final int X = 944;
	private static final int Y = 579;
	/** At or above this density the sizes are scaled by 1.5. */
	private static final float HIGH_DENSITY = 1.5f;

	@Override
	public void run() {
		if (BusinessService.floatWindowLayout != null || BusinessService.windowManager == null) {
			return;
		}
		Context context = TVLiveApplication.getContext();
		float scale = Tools.getDeviceDensity(context) >= HIGH_DENSITY ? HIGH_DENSITY : 1;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		params.format = PixelFormat.RGBA_8888;
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.x = Math.round(X * scale);
		params.y = Math.round(Y * scale);
		params.width = Math.round(WIDTH * scale);
		params.height = Math.round(HEIGHT * scale);

		RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.business_float_window, null);
		BusinessService.marqueeTitleView = (MarqueeTextView) layout.findViewById(R.id.float_title);
		BusinessService.marqueeMessageView = (MarqueeTextView) layout.findViewById(R.id.float_message);
		BusinessService.roundProgressView = (RoundProgressView) layout.findViewById(R.id.float_progress);
		layout.setVisibility(View.GONE);
		BusinessService.windowManager.addView(layout, params);
		BusinessService.floatWindowLayout = layout;
	}
}
