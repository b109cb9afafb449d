package com.belnelia.remotesystemplugin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the remote-system plugin app (another program with system rights), whose service is
 * bound through the action "com.belnelia.remotesystemplugin.service". It records each message it
 * receives as "what,arg1,arg2,msg". It is not part of the TV app: a run or a test registers it with
 * the package manager and hands its binder to the bind (see the README).
 */
public class RemoteSystemService extends Service {

    private static final String TAG = "RemoteSystemService";

    public static final String ACTION = "com.belnelia.remotesystemplugin.service";

    /** Every message received, in order. */
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    private final IRemoteInterface.Stub mBinder = new IRemoteInterface.Stub() {
        @Override
        public void onMessage(int what, int arg1, int arg2, String msg) {
            String message = what + "," + arg1 + "," + arg2 + "," + msg;
            MESSAGES.add(message);
            Log.d(TAG, "onMessage " + message);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
