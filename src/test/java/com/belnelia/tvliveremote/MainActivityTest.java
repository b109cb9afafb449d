package com.belnelia.tvliveremote;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnelia.tvliveremote.update.been.UpdateinfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void olderHomeShowsInfoQrCodeBackdoorAndDrivesTheUpdater() throws Exception {
        CoreTestApp.waitFor("server config", 10000, () -> !TVLiveApplication.getUpdateUrl().isEmpty());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity a = c.get();
        assertEquals("V1.2.10", ((TextView) a.findViewById(R.id.version_text)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.wifi_text)).getText().toString().contains("TVLive-WiFi"));
        assertEquals("127.0.0.2", ((TextView) a.findViewById(R.id.ipaddr_text)).getText().toString());
        final ImageView qr = (ImageView) a.findViewById(R.id.qr_code);
        CoreTestApp.waitFor("QR code", 10000, () -> qr.getDrawable() != null);
        assertEquals(BackendTestApp.backend.getBaseUrl() + "/app/download?qd=belnelia", TVLiveActivityTest.qrText(qr));

        List<String> services = new ArrayList<>();
        Intent intent;
        Intent updateService = null;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            services.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(
                    com.belnelia.tvliveremote.engine.update.UpdateService.class.getName())) {
                updateService = intent;
            }
        }
        assertTrue(services.toString(), services.contains(TVLiveService.class.getName()));

        int[] keys = {KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT};
        for (int i = 0; i < 9; i++) {
            a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i % 3]));
        }
        assertEquals("com.belnelia.liveremote.backdoor", shadowOf(app).getNextStartedActivity().getAction());

        // The older update service drives the same pipeline up to the UPDATESELF broadcast.
        ServiceController<com.belnelia.tvliveremote.engine.update.UpdateService> service =
                Robolectric.buildService(com.belnelia.tvliveremote.engine.update.UpdateService.class, updateService).create();
        CoreTestApp.waitFor("UPDATESELF", 20000, () -> {
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if ("com.belnelia.tvliveremote.action.UPDATESELF".equals(sent.getAction())) {
                    return true;
                }
            }
            return false;
        });
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.belnelia.tvliveremote.action.UPDATESELF".equals(sent.getAction())) {
                UpdateinfoBean info = (UpdateinfoBean) sent.getSerializableExtra("com.belnelia.tvliveremote.extra.INFO");
                assertEquals("2017121201", info.getUpdateversion());
            }
        }
        service.destroy();
        c.pause();
    }
}
