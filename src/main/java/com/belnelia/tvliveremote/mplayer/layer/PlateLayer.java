package com.belnelia.tvliveremote.mplayer.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.belnelia.tvliveremote.R;

/**
 * The plate shown over the video while playback is paused.
 */
public class PlateLayer extends RelativeLayout {

	public PlateLayer(Context context) {
		this(context, null);
	}

	public PlateLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layer_plate, this, true);
		setVisibility(View.GONE);
	}

	/**
	 * Shows the paused plate.
	 */
	public void pause() {
		setVisibility(View.VISIBLE);
	}

	/**
	 * Name the older player uses for {@link #pause()}.
	 */
	public void show() {
		pause();
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
