/*
 * Keeps the update worker alive for the life of this started service: creation starts the
 * background thread, which begins querying by itself, and destruction stops it.
 */
package com.belnelia.tvliveremote.engine.update;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.belnelia.tvliveremote.utils.LogUtil;

public class UpdateService extends Service {
    
    private static final String TAG = "UpdateService";
    private UpdateThread mUpdateThread;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");
        mUpdateThread = new UpdateThread();
        mUpdateThread.start();
        // Blocks until the thread has created its looper; the result is not kept.
        mUpdateThread.getLooper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
        // Quitting the looper drops all queued messages, including delayed queries.
        mUpdateThread.quit();
    }
    
}
