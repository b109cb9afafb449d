/*
 * Runs the update cycle on its own looper thread: once the looper is ready it builds a handler,
 * gives it to the shared UpdateManager, and queues an update query and a config query. Each
 * message code then calls into the manager, which can post later steps back through the same
 * handler.
 */
package com.belnelia.tvliveremote.engine.update;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class UpdateThread extends HandlerThread {

    private static final String TAG = "UpdateThread";

    private Handler mHandler;
    private UpdateManager mUpdateManager;

    public UpdateThread() {
        super(UpdateThread.class.getSimpleName());
    }

    @Override
    protected void onLooperPrepared() {
        // Created inside onLooperPrepared, so the no-argument Handler binds to this thread's
        // looper and every step below runs here.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case UpdateMessage.MESSAGE_QUERY_UPDATE:
                    // Passes the success interval in milliseconds, e.g. 60 seconds becomes 60000,
                    // before the query itself runs.
                    mUpdateManager.queryUpdate(mUpdateManager.getSuccInterval() * UpdateMessage.ONE_SECOND);
                    mUpdateManager.queryUpdateInfo();
                    break;
                case UpdateMessage.MESSAGE_DOWNLOAD:
                    // Pending update queries are removed so none fires while the download runs.
                    UpdateMessage.cleanMessage(mHandler, UpdateMessage.MESSAGE_QUERY_UPDATE);
                    mUpdateManager.downloadFile();
                    break;
                case UpdateMessage.MESSAGE_INSTALL:
                    mUpdateManager.queryUpdate(mUpdateManager.getSuccInterval() * UpdateMessage.ONE_SECOND);
                    mUpdateManager.installUpdate();
                    break;
                case UpdateMessage.MESSAGE_QUERY_CONFIG:
                    mUpdateManager.queryUpdateConfig();
                    break;
                default:
                    break;
                }
            }
        };
        // The manager is set before any message is posted below, so handleMessage never sees it
        // null.
        mUpdateManager = UpdateManager.getInstance();
        mUpdateManager.setHandler(mHandler);
        // Both have zero delay, so the update query runs before the config query.
        UpdateMessage.sendMessage(mHandler, UpdateMessage.MESSAGE_QUERY_UPDATE, 0);
        UpdateMessage.sendMessage(mHandler, UpdateMessage.MESSAGE_QUERY_CONFIG, 0);
    }
}
