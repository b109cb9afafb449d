/*
 * Runs a TimeTask on a static background looper thread one second after scheduleTick, and
 * cancelTick drops it. Each schedule first removes any pending run, so after a call exactly one
 * run is waiting, and repeated calls restart the one-second delay.
 */
package com.belnelia.tvliveremote.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

public class TimeService extends Service {
	private static HandlerThread timerThread = new HandlerThread("TimeService");

	static Handler timerHandler;
	static Runnable timerTask;

	static {
		timerThread.start();
		timerHandler = new Handler(timerThread.getLooper());
		timerTask = new TimeTask();
	}

	public static void scheduleTick() {
		timerHandler.removeCallbacks(timerTask);
		timerHandler.postDelayed(timerTask, 1000);
	}

	/**
	 * Only removes a run still waiting in the queue; a run already executing is not stopped.
	 */
	public static void cancelTick() {
		timerHandler.removeCallbacks(timerTask);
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
