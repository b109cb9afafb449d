/*
 * Handles work intents on the IntentService worker thread and drives a floating progress window on
 * the main thread. The int "BusinessConstant.METHOD" extra picks the action. 4097 starts a play
 * task from the client, url, package, app, icon and session extras. 4098 stops the task for one
 * package. Both of these then refresh state. Any other value fetches the window manager and posts
 * window creation. The static helpers only post tasks to a main-looper handler, so callers on any
 * thread can use them. The view fields are static and shared by every instance.
 */
package com.belnelia.tvliveremote.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belnelia.tvliveremote.R;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.belnelia.tvliveremote.view.MarqueeTextView;
import com.belnelia.tvliveremote.view.RoundProgressView;
import com.belnelia.tvliveremote.webserver.WebServerCommands;

public class BusinessService extends IntentService {
	static WindowManager windowManager;
	static RelativeLayout floatWindowLayout;
	static MarqueeTextView marqueeTitleView;
	static MarqueeTextView marqueeMessageView;
	static RoundProgressView roundProgressView;
	
	/**
	 * Every window task goes through this handler, so it runs on the main thread whichever thread
	 * called the helper.
	 */
	private static android.os.Handler mainHandler = new android.os.Handler(Looper
			.getMainLooper());

	public BusinessService() {
		super("BusinessService");
	}

	public static void updateProgress(int progress){
		mainHandler.post(new ProgressUpdateTask(progress));
	}

	public static void updateFloatProgress(int progress){ updateProgress(progress); }

	public static void startDownload(String appName){ showDownloading(appName); }
	
	public static void showFloatWindow(int visible, String title, String message, int delayTime){
		LogUtil.debug("BusinessService", "set FloatWindow visible : "+ visible + "; delay time : " + delayTime); 
		// delayTime is in milliseconds; 0 queues the task behind whatever the main thread already
		// has pending.
		mainHandler.postDelayed(new FloatWindowShowTask(title, message, visible), delayTime);
	}

	public static void showDownloading(String packageTitle){
		// Both posts go to the same handler with no delay, so the window is shown before its
		// progress is reset to 0.
		showFloatWindow(View.VISIBLE, packageTitle, TVLiveApplication.getContext().getString(R.string.downloading), 0);
		updateProgress(0);
	}
	
	private static void createFloatWindow() {
		mainHandler.post(new CreateFloatWindowTask());
	}

	private static void initFloatWindow() {
		// Assigned here, on the worker thread, before the creation task is posted.
		windowManager = (WindowManager) TVLiveApplication.getContext().getSystemService(
				Context.WINDOW_SERVICE);
		createFloatWindow();
	}

	@Override
	public void onHandleIntent(Intent intent) {
		if (intent != null) {
			// A missing extra gives -1, which goes to the default branch and creates the float
			// window.
			int method = intent.getIntExtra("BusinessConstant.METHOD", -1);
			switch (method) {
			case 4097:
				String clientIp = intent
						.getStringExtra("BusinessConstant.CLIENTIP");
				String url = intent.getStringExtra("BusinessConstant.URL");
				String packageName = intent
						.getStringExtra("BusinessConstant.PACKAGENAME");
				String appName = intent.getStringExtra("BusinessConstant.APPNAME");
				boolean isWaitForPlay = intent.getBooleanExtra(
						"BusinessConstant.ISWAITFORPLAY", false);
				String icon = intent.getStringExtra("BusinessConstant.ICONURL");
				String sessionId = intent
						.getStringExtra("BusinessConstant.SESSIONID");
				WebServerCommands.startPlayTask(clientIp, url, packageName,
						appName, isWaitForPlay, icon,sessionId);
				WebServerCommands.refreshState();
				break;
			case 4098:
				String packageName1 = intent
						.getStringExtra("BusinessConstant.PACKAGENAME");
				WebServerCommands.stopPlayTask(packageName1);
				WebServerCommands.refreshState();
				break;
			default:
				initFloatWindow();
				break;
			}

		}
	}

}
