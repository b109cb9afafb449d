package com.belnelia.base.util;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belnelia.BaseApplication;

/**
 * Short toasts from any thread.
 */
public class ToastUtil {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void showToastMsg(final String msg) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
