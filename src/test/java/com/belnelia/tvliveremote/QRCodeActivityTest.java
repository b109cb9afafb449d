package com.belnelia.tvliveremote;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class QRCodeActivityTest {

    @Test
    public void showsBigQrCode() throws Exception {
        final QRCodeActivity a = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        CoreTestApp.waitFor("QR code", 15000, () -> a.codeLogoBig.getVisibility() == View.VISIBLE);
        assertEquals(BackendTestApp.backend.getBaseUrl() + "/app/download?qd=belnelia", TVLiveActivityTest.qrText(a.qrCodeBig));
    }
}
