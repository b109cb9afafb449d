package com.belnelia.tvliveremote;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.belnelia.tvliveremote.utils.AppUtil;
import com.belnelia.tvliveremote.utils.LogUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * Work thread of the big QR screen. Message 1 builds the QR code of the download page and shows
 * it with its logo.
 */
class QRCodeHandler extends Handler {

    private static final String TAG = "QRCodeHandler";

    private final QRCodeActivity activity;

    QRCodeHandler(QRCodeActivity activity, Looper looper) {
        super(looper);
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what != 1) {
            return;
        }
        int size = activity.getResources().getDimensionPixelSize(R.dimen.info_big_qrcode_size);
        final Bitmap qrCode = createQRCode(waitForQrCodeUrl(activity), size);
        if (qrCode == null) {
            return;
        }
        activity.handler.post(new Runnable() {
            @Override
            public void run() {
                activity.qrCodeBig.setImageBitmap(qrCode);
                activity.codeLogoBig.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The download page address; blocks, asking again every second, while it is still unknown and
     * the screen is not finishing. Null when the screen finished first.
     */
    static String waitForQrCodeUrl(android.app.Activity activity) {
        String url = TVLiveApplication.getQrCodeUrl();
        while (TextUtils.isEmpty(url) && !activity.isFinishing()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return null;
            }
            url = TVLiveApplication.getQrCodeUrl();
        }
        return TextUtils.isEmpty(url) ? null : url;
    }

    /**
     * The QR code (size x size, black on white) of the url with the channel added as qd; null when
     * the url is null or cannot be encoded.
     */
    static Bitmap createQRCode(String url, int size) {
        if (url == null) {
            return null;
        }
        String content = url + (url.contains("?") ? "&qd=" : "?qd=") + AppUtil.getMetaData("UMENG_CHANNEL");
        LogUtil.d(TAG, "- qr code url : " + content);
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception e) {
            LogUtil.e(TAG, "qr code failed : " + e);
            return null;
        }
    }
}
