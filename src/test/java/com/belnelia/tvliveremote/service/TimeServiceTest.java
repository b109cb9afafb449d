/*
 * Checks that TimeService's scheduled tick logs the box in to XMPP only on its tenth tick. The
 * test registers the box's account on the stub server and schedules the tick. It expects the
 * account to stay offline through the first wait and to come online in the next one. The tick is
 * cancelled in finally so it cannot keep running into later tests.
 */
package com.belnelia.tvliveremote.service;

import com.belnelia.nmagent.AgentTestSupport;
import com.belnelia.nmagent.proxy.xmpp.XMPPConfig;
import com.belnelia.stub.XmppStubServer;
import com.belnelia.tvliveremote.BackendTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static com.belnelia.nmagent.AgentTestSupport.waitUntil;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class TimeServiceTest {

    @Test
    public void everyTenthTickLogsTheBoxInToXmppUntilCancelled() throws Exception {
        AgentTestSupport.pointAtBackend();
        final XmppStubServer xmpp = AgentTestSupport.servers().xmpp;
        final String user = XMPPConfig.getUsername();
        xmpp.addAccount(user, XMPPConfig.getPassword());
        Callable<Boolean> online = new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.isOnline(user);
            }
        };
        // The two waits below must together cover ten ticks plus the delayed login, so they depend
        // on the tick interval scheduled here.
        TimeService.scheduleTick();
        try {
            // The tenth tick asks for the login, which XMPPUtil runs 3 s later.
            assertFalse(waitUntil(online, 1000, 12000));
            // The short second wait covers the delayed login after the tenth tick.
            assertTrue(waitUntil(online, 1000, 3000));
        } finally {
            // Runs even when an assertion fails, stopping the periodic tick.
            TimeService.cancelTick();
        }
    }
}
