package com.belnelia.tvliveremote.mplayer.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnelia.tvliveremote.R;

/**
 * Horizontal play progress in seconds, with the current time shown above the bar where it has got
 * to and the total time at its end.
 */
public class Progresslayer extends RelativeLayout {

	private ProgressBar mBar;
	private TextView mPopTime;
	private TextView mEndTime;

	public Progresslayer(Context context) {
		this(context, null);
	}

	public Progresslayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layer_progress, this, true);
		mBar = (ProgressBar) findViewById(R.id.progress_bar);
		mPopTime = (TextView) findViewById(R.id.progress_pop_time);
		mEndTime = (TextView) findViewById(R.id.progress_end_time);
	}

	public void setMax(int max) {
		mBar.setMax(max);
		movePopWindows();
	}

	public int getMax() {
		return mBar.getMax();
	}

	public void setProgress(int progress) {
		mBar.setProgress(progress);
		movePopWindows();
	}

	public int getProgress() {
		return mBar.getProgress();
	}

	/**
	 * Moves the progress by diff seconds; a negative diff moves it back.
	 */
	public void incrementProgressBy(int diff) {
		mBar.incrementProgressBy(diff);
		movePopWindows();
	}

	public void setEndTime(String time) {
		mEndTime.setText(time);
	}

	/**
	 * Sets the current-time label that rides above the bar.
	 */
	public void updatePopWindows(String time) {
		mPopTime.setText(time);
		movePopWindows();
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	/** Names the older player uses. */
	public void setCurrentTime(String time) {
		updatePopWindows(time);
	}

	public void moveProgress(int diff) {
		incrementProgressBy(diff);
	}

	public void refresh() {
		show();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		movePopWindows();
	}

	/**
	 * Centres the current-time label over the point the bar has reached, kept inside the bar.
	 */
	private void movePopWindows() {
		int max = mBar.getMax();
		int barWidth = mBar.getWidth();
		if (barWidth == 0) {
			return;
		}
		int reached = max > 0 ? (int) ((long) barWidth * mBar.getProgress() / max) : 0;
		int x = mBar.getLeft() + reached - mPopTime.getWidth() / 2;
		x = Math.max(mBar.getLeft(), Math.min(x, mBar.getRight() - mPopTime.getWidth()));
		mPopTime.setTranslationX(x - mPopTime.getLeft());
	}
}
