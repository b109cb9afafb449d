/*
 * Turns the download page address into a square black-and-white QR bitmap on the worker thread. It
 * first polls the application once a second until the address exists, then appends the channel as
 * a query parameter. It encodes that text with the QR writer and copies the bit matrix into pixels
 * row by row. The bitmap and the encoded text are returned together.
 */
package com.belnelia.tvliveremote.pages.portal.usecase;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.belnelia.UseCase;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.tvliveremote.TVLiveApplication;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

/**
 * Draws the QR code of the phone app's download page (with the channel as "qd") in the asked size,
 * once the server configuration has given that page's address.
 */
public class GetQrcode extends UseCase<GetQrcode.RequestValues, GetQrcode.ResponseValue> {

    @Override
    protected void executeUseCase(RequestValues requestValues) {
        String url = TVLiveApplication.getQrCodeUrl();
        while (TextUtils.isEmpty(url)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the method returns without calling either
                // onSuccess or onError, so the caller hears nothing.
                Thread.currentThread().interrupt();
                return;
            }
            url = TVLiveApplication.getQrCodeUrl();
        }
        // The separator depends on an existing query: "page" becomes "page?qd=C" and "page?a=1"
        // becomes "page?a=1&qd=C".
        String content = url + (url.contains("?") ? "&" : "?") + "qd=" + PackageUtil.getAppMetaData("UMENG_CHANNEL");

        int size = requestValues.size;
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        // UTF-8 lets the writer encode non-ASCII text in the address, and a margin of 1 keeps a
        // one-module quiet zone around the code.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Pixels are stored row-major with stride size: for size 3, point x=2, y=1
                    // goes to index 1*3+2 = 5.
                    pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            getUseCaseCallback().onSuccess(new ResponseValue(bitmap, content));
        } catch (WriterException e) {
            getUseCaseCallback().onError(e);
        } catch (IllegalArgumentException e) {
            getUseCaseCallback().onError(e);
        }
    }

    public static class RequestValues implements UseCase.RequestValues {
        private final int size;

        /**
         * @param size width and height of the QR image in pixels
         */
        public RequestValues(int size) {
            this.size = size;
        }
    }

    public static class ResponseValue implements UseCase.ResponseValue {
        private final Bitmap qrcode;
        private final String content;

        public ResponseValue(Bitmap qrcode, String content) {
            this.qrcode = qrcode;
            this.content = content;
        }

        public Bitmap getQrcode() {
            return qrcode;
        }

        /**
         * The address the QR code holds.
         */
        public String getContent() {
            return content;
        }
    }
}
