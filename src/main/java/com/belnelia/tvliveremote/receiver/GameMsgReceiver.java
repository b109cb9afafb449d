/*
 * Passes the broadcast's "userName" extra, logged first, to the agent proxy's game-event handler;
 * a missing extra arrives there as null.
 */
package com.belnelia.tvliveremote.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnelia.nmagent.proxy.AgentProxy;
import com.belnelia.tvliveremote.utils.LogUtil;

public class GameMsgReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		String userName = intent.getStringExtra("userName");
		LogUtil.info("lihua", "game event receiver++:"+userName);
		AgentProxy.getInstance().onGameEvent(userName);
	}
}
