/*
 * Shows a one-time hint screen whose image layout slides up into place. On every resume it posts
 * message 1 to a HintHandler running on a background thread, and it creates hint.lock in the app's
 * files directory. TVLiveActivity checks that file to decide whether to launch this screen again.
 * Stopping finishes the activity, and destroying it kills the whole process.
 */
package com.belnelia.tvliveremote;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnelia.tvliveremote.utils.LogUtil;

import java.io.File;

public class HintActivity extends Activity {
	
	ImageView qrCodeHint;
	ImageView codeLogoHint;
	private RelativeLayout imageLayout;
	
	Handler handler = new Handler();
	
	/**
	 * Static, so one thread is started once per class load and shared by every instance. It is
	 * never quit here.
	 */
	private static HandlerThread workThread = new HandlerThread("work");
	static {
		workThread.start();
	}
	
	/**
	 * Field initialisers run after the static block, so the looper already exists when this
	 * handler is built.
	 */
	private Handler workHandler = new HintHandler(this, workThread.getLooper());
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hint);
		
		qrCodeHint = (ImageView)findViewById(R.id.qr_code_hint);
		codeLogoHint = (ImageView)findViewById(R.id.code_logo_hint);
		imageLayout = (RelativeLayout)findViewById(R.id.hint_image_layout);
		
		float fromYDelta = this.getResources().getDimension(R.dimen.hint_pager_anima_from_y);
		LogUtil.i("HintActivity", " -- animation fromYDelta : " + fromYDelta);
		// Moves only along y, from fromYDelta down to 0, so the layout ends at its laid-out
		// position after 1200 ms.
		TranslateAnimation anim = new TranslateAnimation(0, 0, fromYDelta, 0);
		anim.setDuration(1200);
		imageLayout.startAnimation(anim);
		imageLayout.setVisibility(View.VISIBLE);
		
	}
	
	protected void onDestroy() {
		super.onDestroy();
		// Ends every component in this process, not just this screen.
		android.os.Process.killProcess(android.os.Process.myPid());
	};
	
	protected void onPause() {
		super.onPause();
		
		codeLogoHint.setVisibility(View.GONE);
		
	}
	
	protected void onResume() {
		super.onResume();
		
		workHandler.sendEmptyMessage(1);
		
		// marks that the hint has been shown once
		File hintLock = new File(HintActivity.this.getFilesDir(),
				"hint.lock");
		// Creating the file only when absent keeps later resumes from touching it. A failed create
		// is only logged, so the hint would show again next launch.
		if(!hintLock.exists()) {
			try {
				hintLock.createNewFile();
			} catch (Exception e) {
				LogUtil.d("HintActivity", e.getMessage());
			}
		}
		
	};
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means leaving this screen always reaches onDestroy and therefore the
		// process kill.
		HintActivity.this.finish();
	}

}
