/*
 * Builds the QR bitmap on the Looper passed in, where waitForQrCodeUrl may block until the address
 * is known or the activity finishes. Only the finished bitmap is posted to activity.handler to set
 * the image and show the logo. MSG_REQUEST_LINK_CODE, which LinkCodeCallback sends after a
 * failure, just calls requestLinkCode.
 */
package com.belnelia.tvliveremote;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

/**
 * Work thread of the home screen. MSG_SHOW_QR_CODE builds the QR code of the download page into
 * the QR view and shows its logo; MSG_REQUEST_LINK_CODE requests the link code.
 */
class LinkCodeHandler extends Handler {

    static final int MSG_SHOW_QR_CODE = 1;
    static final int MSG_REQUEST_LINK_CODE = 2;

    private final TVLiveActivity activity;

    LinkCodeHandler(TVLiveActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW_QR_CODE: {
                int size = activity.getResources().getDimensionPixelSize(R.dimen.portal_qrcode_size);
                // A null address, from a finished screen or an interrupted wait, makes
                // createQRCode return null, so nothing is posted.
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
            case MSG_REQUEST_LINK_CODE:
                activity.requestLinkCode();
                break;
            default:
                break;
        }
    }
}
