/*
 * Starts a new UpdateThread on each start command and quits the live one first, so repeated starts
 * leave one thread from this service. The service quits the current thread when it is destroyed.
 */
package com.belnelia.tvliveremote.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnelia.tvliveremote.engine.update.UpdateThread;
import com.belnelia.tvliveremote.utils.LogUtil;

public class UpdateService extends Service{
	private UpdateThread updateThread;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
        LogUtil.debug("UpdateService", "onDestroy");

        updateThread.quit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.debug("UpdateService", " --KEYPATH-- start update service");
				
		// A thread that has already ended is replaced without calling quit.
		if(updateThread != null && updateThread.isAlive()){
			LogUtil.debug("UpdateService", " thread quit ..");
			updateThread.quit();
			updateThread = null;
		}
		
		updateThread = new UpdateThread();
		updateThread.start();
		updateThread.getLooper();
		
		return super.onStartCommand(intent, flags, startId);
	}
}
