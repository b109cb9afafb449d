/*
 * Tests for PriorityUtil. Starting it must send a PriorityService start, and that service, once
 * built from the intent, must go to the foreground with a notification. Stopping it must stop that
 * service, and destroying the service ends the foreground state. For the channels yaha and leme,
 * neither call may start or stop anything. nextPriorityStart drains the started-service queue, so
 * each call only sees starts made since the previous one.
 */
package com.belnelia.tvliveremote.utils;

import android.app.Application;
import android.content.Intent;

import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.service.PriorityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class PriorityUtilTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The next start of PriorityService, skipping the services the app started itself. */
    private Intent nextPriorityStart() {
        // Intents for other services are thrown away; null means the queue ran empty without a
        // PriorityService start.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (PriorityService.class.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void startRunsTheProcessInTheForegroundAndStopRestoresIt() {
        PriorityUtil.startForeground();
        Intent start = nextPriorityStart();
        assertNotNull(start);
        // Robolectric only records the start, so the test builds and runs the service itself from
        // the recorded intent.
        ServiceController<PriorityService> controller = Robolectric.buildService(PriorityService.class, start)
                .create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());

        PriorityUtil.stopForeground();
        assertEquals(PriorityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        // Destroying the service, not the stop request alone, is what this checks to have ended
        // the foreground state.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void yahaAndLemeChannelsKeepThePriority() throws Exception {
        for (String channel : new String[]{"yaha", "leme"}) {
            // Writes the channel into the package's application meta-data, where a manifest entry
            // would be, before each round.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("UMENG_CHANNEL", channel);
            PriorityUtil.startForeground();
            PriorityUtil.stopForeground();
            // The channel is the assertion message, so a failure names which channel started or
            // stopped the service.
            assertNull(channel, nextPriorityStart());
            assertNull(channel, shadowOf(app).getNextStoppedService());
        }
    }
}
