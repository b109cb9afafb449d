/*
 * Defines the codes of the messages that drive the update worker, and helpers that post or cancel
 * them on a Handler; delays are in milliseconds, so callers multiply seconds by ONE_SECOND.
 */
package com.belnelia.tvliveremote.engine.update;

import android.os.Handler;
import android.os.Message;

public class UpdateMessage {

    public final static int ONE_SECOND = 1000;
    
    public final static int MESSAGE_QUERY_UPDATE = 0;
    public final static int MESSAGE_DOWNLOAD = 1;
    public final static int MESSAGE_INSTALL = 2;
    public final static int MESSAGE_QUERY_CONFIG = 3;
    
    /**
     * A delay of 0 queues the message behind any already due.
     */
    public static void sendMessage(final Handler handler, int id, int delay) {
        Message message = handler.obtainMessage();
        message.what = id;
        handler.sendMessageDelayed(message, delay);
    }
    
    public static void cleanMessage(final Handler handler, int id) {
        handler.removeMessages(id);
    }

}
