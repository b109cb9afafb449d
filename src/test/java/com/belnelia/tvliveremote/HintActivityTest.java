package com.belnelia.tvliveremote;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class HintActivityTest {

    @Test
    public void hintShowsQrCodeAndWritesLock() throws Exception {
        ActivityController<HintActivity> c = Robolectric.buildActivity(HintActivity.class).setup();
        final HintActivity a = c.get();
        assertTrue(new File(a.getFilesDir(), "hint.lock").exists());
        assertEquals(View.VISIBLE, a.findViewById(R.id.hint_image_layout).getVisibility());
        CoreTestApp.waitFor("QR code", 15000, () -> a.codeLogoHint.getVisibility() == View.VISIBLE);
        assertEquals(BackendTestApp.backend.getBaseUrl() + "/app/download?qd=belnelia", TVLiveActivityTest.qrText(a.qrCodeHint));
        c.pause().stop();
        assertTrue(a.isFinishing());
    }
}
