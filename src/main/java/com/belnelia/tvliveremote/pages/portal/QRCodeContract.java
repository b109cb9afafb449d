package com.belnelia.tvliveremote.pages.portal;

import android.graphics.Bitmap;

/**
 * A dialog that shows the QR code of the phone app's download page.
 */
public interface QRCodeContract {

    interface View {
        void setPresenter(Presenter presenter);

        void refreshQrcode(Bitmap qrCode);
    }

    interface Presenter {
        /**
         * Draws the QR code and hands it to the view.
         */
        void start();
    }
}
