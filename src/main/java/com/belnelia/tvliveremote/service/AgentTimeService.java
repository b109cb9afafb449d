/*
 * Runs an AgentTimeTask on a static background looper thread one second after scheduleTick is
 * called. Each call first removes any pending run, so repeated calls restart the one-second wait
 * instead of queueing extra runs.
 */
package com.belnelia.tvliveremote.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class AgentTimeService extends Service {

	private static HandlerThread timerThread = new HandlerThread("TimeService");

	static Handler timerHandler;
	static Runnable timerTask;

	static {
		// The thread must be started before its looper is read.
		timerThread.start();
		timerHandler = new Handler(timerThread.getLooper());
		timerTask = new AgentTimeTask();
	}

	public static void scheduleTick() {
		timerHandler.removeCallbacks(timerTask);
		timerHandler.postDelayed(timerTask, 1000);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
				Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
