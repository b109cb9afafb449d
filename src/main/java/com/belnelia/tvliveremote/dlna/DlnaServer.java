/*
 * Runs on its own thread to restart the shared DLNA renderer under a device name. A running
 * renderer is stopped first, then named and started through DlnaManager, and any exception is only
 * logged. stopServer stops the renderer only while it is running.
 */
package com.belnelia.tvliveremote.dlna;

import android.os.Build;
import android.text.TextUtils;

import com.belnelia.base.util.CommonUtil;
import com.belnelia.base.util.LogUtil;

public class DlnaServer extends Thread {

    private static final String TAG = "DlnaServer";

    public DlnaServer() {
    }

    @Override
    public void run() {
        try {
            DlnaManager dlnaManager = DlnaManager.getInstance();
            if (dlnaManager.getMediaRenderer().isRunning())
                dlnaManager.stopMediaRenderer();
            String model = Build.MODEL;
            String devicesName;
            // Models containing leme take the name from a system property with a fixed default;
            // other models get a fixed prefix followed by the model name.
            if (!TextUtils.isEmpty(model) && model.contains("leme"))
                devicesName = CommonUtil.getProperties("persist.sys.devices.name",
                        "LemeSmartBox");
            else
                devicesName = "\u661f\u5149\u9065\u63a7_" + model;
            dlnaManager.setRendererFriendlyName(devicesName);
            dlnaManager.startMediaRenderer();
        }
        catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }

    public void stopServer() {
        if (DlnaManager.getInstance().getMediaRenderer().isRunning()) {
            LogUtil.d(TAG, " --KEYPATH-- stop dlna service");
            DlnaManager.getInstance().stopMediaRenderer();
        }
    }
}
