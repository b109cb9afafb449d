package com.belnelia.tvliveremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnelia.tvliveremote.engine.update.UpdateManager;
import com.belnelia.tvliveremote.update.been.UpdateinfoBean;
import com.belnelia.tvliveremote.utils.LogUtil;

import java.io.File;

/**
 * Receives the checked self-update (UPDATESELF) while the home screen is shown and offers it in
 * the update dialog; the ordered broadcast ends here.
 */
class UpdateReceiver extends BroadcastReceiver {

    private final TVLiveActivity activity;

    UpdateReceiver(TVLiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        UpdateinfoBean info = (UpdateinfoBean) intent.getSerializableExtra("com.belnelia.tvliveremote.extra.INFO");
        if (info == null) {
            return;
        }
        LogUtil.i("UpdateReceiver", " update to " + info.getUpdateversion());
        activity.showUpdateDialog(info, new File(UpdateManager.DOWNLOAD_PATH, UpdateManager.DOWNLOAD_NAME));
        if (isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
