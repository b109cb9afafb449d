/*
 * Robolectric test of MainActivity under CoreTestApp. It checks that the activity shows the device
 * address and the QR code, that a key sequence starts the backdoor activity, and that
 * UpdateService fetches update info up to the UPDATESELF broadcast. The server config is awaited
 * first, and the updater is built from the same intent the app used to start it.
 */
package com.belnelia.tvliveremote;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.*;

import com.belnelia.tvliveremote.engine.update.UpdateService;
import com.belnelia.tvliveremote.update.been.UpdateinfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.annotation.Config;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestApp.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the first UPDATESELF broadcast sent so far, or null; it is polled until the updater
     * sends one.
     */
    private Intent updateSelf() {
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.belnelia.tvliveremote.action.UPDATESELF".equals(sent.getAction())) {
                return sent;
            }
        }
        return null;
    }

    @Test
    public void olderHomeShowsInfoQrCodeBackdoorAndDrivesTheUpdater() throws Exception {
        CoreTestApp.waitForConfig();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // This is the address that BackendTestApp.connectWifi gives the device.
        assertEquals("127.0.0.2", ((TextView) a.findViewById(R.id.ipaddr_text)).getText().toString());
        final ImageView qr = (ImageView) a.findViewById(R.id.qr_code);
        CoreTestApp.waitFor("QR code", 10000, () -> qr.getDrawable() != null);
        assertEquals(TVLiveActivityTest.PAGE, TVLiveActivityTest.qrText(qr));
        Map<String, Intent> services = new HashMap<>();
        Intent intent;
        // Drains the started services, keeping the last intent for each class so UpdateService can
        // be built from it.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            services.put(intent.getComponent().getClassName(), intent);
        }
        assertTrue(services.containsKey(TVLiveService.class.getName()));
        // Pressing left, up, right three times over must start the backdoor activity and nothing
        // else since the previous started() call.
        for (int i = 0; i < 3; i++) {
            for (int key : new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT}) {
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            }
        }
        assertEquals("[com.belnelia.liveremote.backdoor]", CoreTestApp.started().toString());
        // The older update service drives the same pipeline up to UPDATESELF.
        ServiceController<UpdateService> updater =
                Robolectric.buildService(UpdateService.class, services.get(UpdateService.class.getName())).create();
        CoreTestApp.waitFor("UPDATESELF", 20000, () -> updateSelf() != null);
        // This must equal the version that CoreTestApp sets on the backend, 2017121201.
        assertEquals("2017121201", ((UpdateinfoBean) updateSelf().getSerializableExtra(
                "com.belnelia.tvliveremote.extra.INFO")).getUpdateversion());
        updater.destroy();
        c.pause();
    }
}
