/*
 * Acts as a splash screen before TVLiveActivity. On each resume it shows the ad image if one
 * exists in StoragePaths.adDir, with a 5000 ms timeout task; if there is no image it starts the
 * main activity at once and finishes. While the screen is up, every key event is consumed.
 */
package com.belnelia.tvliveremote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.belnelia.tvliveremote.utils.AppUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.utils.StoragePaths;

import java.io.File;

public class TransitionActivity extends Activity {
    private Handler handler = new Handler();
    private Runnable timeoutTask = new AdTimeoutRunnable(this);
    private ImageView adView;

    private void showAd() {
        adView.setBackgroundDrawable(AppUtil.loadDrawable(StoragePaths.adDir, "com_belnelia_ad.png"));
        adView.setVisibility(View.VISIBLE);
        // Removing the task before posting keeps only one timeout pending when onResume runs more
        // than once.
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, 5000);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes every key, including back, so nothing reacts to input on this
        // screen.
        return true;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transition);
        adView = (ImageView)findViewById(R.id.transition_ad);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Process.killProcess(Process.myPid());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the timeout while the screen is hidden; the next onResume shows the ad again and
        // restarts the full 5000 ms.
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    protected void onResume() {
        if(new File(StoragePaths.adDir, "com_belnelia_ad.png").exists()) {
            showAd();
        } else {
            LogUtil.info("TransitionActivity", " not found ad .");
            launchMainActivity();
        }
        super.onResume();
    }

    final void launchMainActivity() {
        Intent it = new Intent();
        it.setClass(TransitionActivity.this, TVLiveActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(it);
        finish();
    }
}
