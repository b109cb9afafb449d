/*
 * Keeps the app's process at foreground priority. start and stop request this service through the
 * application context. onStartCommand posts a notification with startForeground, and onDestroy
 * removes it.
 */
package com.belnelia.tvliveremote.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.belnelia.BaseApplication;
import com.belnelia.tvliveremote.R;

/**
 * Raises the app process to foreground priority while it runs (start) and restores it (stop).
 */
public class PriorityService extends Service {

	private static final int NOTIFICATION_ID = 1017;

	public static void start() {
		Context context = BaseApplication.getContext();
		context.startService(new Intent(context, PriorityService.class));
	}

	public static void stop() {
		Context context = BaseApplication.getContext();
		context.stopService(new Intent(context, PriorityService.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(getApplicationInfo().icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.priority_running))
				.build();
		// Each start request repeats this with the same NOTIFICATION_ID, so repeated start calls
		// replace the one notification instead of adding more.
		startForeground(NOTIFICATION_ID, notification);
		// If the system kills the process, the service is not recreated until start is called
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
