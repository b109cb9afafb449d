package com.belnelia.tvliveremote.view;

import android.content.Context;
import android.widget.RelativeLayout;

import com.belnelia.tvliveremote.TVLiveApplication;

/**
 * The one round progress bar of the status window: initInstance puts it into the window's progress
 * layout, getInstance hands it to the download code.
 */
public class RoundProgressBar extends RoundProgressView {

	private static RoundProgressBar sInstance;

	private RoundProgressBar(Context context) {
		super(context);
	}

	public static synchronized void initInstance(Context context, RelativeLayout parent) {
		sInstance = new RoundProgressBar(context);
		parent.addView(sInstance, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Before initInstance (no status window) a bar that is in no window is made, so callers can always
	 * set the progress.
	 */
	public static synchronized RoundProgressBar getInstance() {
		if (sInstance == null) {
			sInstance = new RoundProgressBar(TVLiveApplication.getTVContext());
		}
		return sInstance;
	}
}
