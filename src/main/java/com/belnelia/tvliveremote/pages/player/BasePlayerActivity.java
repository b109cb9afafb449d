package com.belnelia.tvliveremote.pages.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

/**
 * Base of the full-screen player screens. It sets no content, so a subclass can still request
 * window features after super.onCreate.
 */
public class BasePlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen must not dim or sleep while a video plays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
