package com.belnelia.tvliveremote;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Work thread of the first-run hint. Message 1 builds the QR code of the download page and shows
 * it with its logo.
 */
class HintHandler extends Handler {

    private final HintActivity activity;

    HintHandler(HintActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }
        int size = activity.getResources().getDimensionPixelSize(R.dimen.hint_pager_qrcode_size);
        final Bitmap qrCode = QRCodeHandler.createQRCode(QRCodeHandler.waitForQrCodeUrl(activity), size);
        if (qrCode == null) {
            return;
        }
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.qrCodeHint.setImageBitmap(qrCode);
                activity.codeLogoHint.setVisibility(View.VISIBLE);
            }
        });
    }
}
