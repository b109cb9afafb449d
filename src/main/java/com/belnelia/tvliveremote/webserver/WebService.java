package com.belnelia.tvliveremote.webserver;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Keeps the local web server for the players running and passes it the video broadcasts.
 */
public class WebService extends Service {

	private static final String TAG = "WebService";

	private final WebServer.UrlReceiver mReceiver = new WebServer.UrlReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.d(TAG, " onCreate");
		WebServer.startServer();
		registerReceiver(mReceiver, new IntentFilter(WebServer.ACTION_URL));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// a server that failed to start (port busy) is tried again
		WebServer.startServer();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mReceiver);
		WebServer.stopServer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
