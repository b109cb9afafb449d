package com.belnelia.tvliveremote.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belnelia.tvliveremote.TVLiveApplication;
import com.belnelia.tvliveremote.utils.LogUtil;

/**
 * Receives an update address pushed from the phone (ControlManager) and keeps it; the home screen
 * downloads and installs it on its next resume.
 */
public class UpdateUrlReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATEURL = "com.belnelia.tvlivermote.action.UPDATEURL";

    public static final String EXTRA_UPDATEURL = "com.belnelia.tvlivermote.extra.UPDATEURL";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra(EXTRA_UPDATEURL);
        LogUtil.info("UpdateUrlReceiver", " --KEYPATH-- pushed update url : " + url);
        if (!TextUtils.isEmpty(url)) {
            TVLiveApplication.setUpgradeUrl(url);
        }
    }
}
