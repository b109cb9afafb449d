package com.belnelia.tvliveremote.dlna;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Unbound service: every start command launches a new DlnaServer thread, and destroy stops the
 * manager only while its server reports running.
 */
public class DlnaService extends Service {
	
	private void startDlnaThread(){
		new DlnaServer().start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(DlnaManager.getInstance().getMediaRenderer().isRunning()){
			LogUtil.log("DlnaService"," --KEYPATH-- stop dlna service");
			DlnaManager.getInstance().stopMediaRenderer();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		LogUtil.log("DlnaService"," --KEYPATH-- start dlna service");
		// Runs on each start request, not only the first.
		startDlnaThread();
		return super.onStartCommand(intent, flags, startId);
	}
}
