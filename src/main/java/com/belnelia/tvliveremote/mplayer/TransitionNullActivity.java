package com.belnelia.tvliveremote.mplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Relays every extra (url, title, seekTime and the live ones) to the "com.belnelia.video.player"
 * action, then finishes so this screen never stays on the back stack.
 */
public class TransitionNullActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 全屏显示，隐藏状态栏布局
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		LogUtil.debug("VideoActivity", " TransitionNullActivity onCreate");
		Intent mIntent = new Intent("com.belnelia.video.player");
		mIntent.putExtras(getIntent());
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mIntent);
		finish();
	}
}
