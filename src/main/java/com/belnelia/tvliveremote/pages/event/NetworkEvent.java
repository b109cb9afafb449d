package com.belnelia.tvliveremote.pages.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Posted on the EventBus when the network changes. A screen that shows the network registers a
 * Receiver while it is started, and gets the current state at once on registering.
 */
public class NetworkEvent {

    public static class Receiver extends BroadcastReceiver {

        /**
         * Without a sticky network broadcast to hand over, the current state is posted at once.
         */
        public void register(Context context) {
            if (context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)) == null) {
                EventBus.getDefault().post(new NetworkEvent());
            }
        }

        public void unregister(Context context) {
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            EventBus.getDefault().post(new NetworkEvent());
        }
    }
}
