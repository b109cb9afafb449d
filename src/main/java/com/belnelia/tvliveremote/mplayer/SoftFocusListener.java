package com.belnelia.tvliveremote.mplayer;

import android.view.View;
import android.widget.Button;

import com.belnelia.tvliveremote.R;

/**
 * The decoder menu's soft button: its text is bright while it has the focus.
 */
class SoftFocusListener implements View.OnFocusChangeListener {

    private final VideoActivity activity;

    SoftFocusListener(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        ((Button) v).setTextColor(activity.getResources().getColor(hasFocus ? R.color.player_text : R.color.player_text_dim));
    }
}
