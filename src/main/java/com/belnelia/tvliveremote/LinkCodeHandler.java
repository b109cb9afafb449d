package com.belnelia.tvliveremote;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Work thread of the home screen. Message 1 builds the QR code of the download page into the QR
 * view and shows its logo; message 2 requests the link code.
 */
class LinkCodeHandler extends Handler {

    private final TVLiveActivity activity;

    LinkCodeHandler(TVLiveActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                int size = activity.getResources().getDimensionPixelSize(R.dimen.portal_qrcode_size);
                final Bitmap qrCode = QRCodeHandler.createQRCode(QRCodeHandler.waitForQrCodeUrl(activity), size);
                if (qrCode != null) {
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.qrCode.setImageBitmap(qrCode);
                            activity.codeLogo.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            }
            case 2:
                activity.requestLinkCode();
                break;
            default:
                break;
        }
    }
}
