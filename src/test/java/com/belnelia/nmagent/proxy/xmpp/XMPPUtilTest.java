/*
 * Robolectric tests of XMPPUtil's login against the backend's XMPP server, covering offline
 * commands, registration after a failed auth, relogin after a server logout, and log streaming.
 * setUp resets the backend through pointAtBackend, which also logs the box out, and then adds the
 * account with the configured name and password. Because of that account, each login() can succeed
 * unless a test removes it. Results are read from the server's event log and from the uploads the
 * backend records.
 */
package com.belnelia.nmagent.proxy.xmpp;

import com.belnelia.base.util.LogUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.AgentTestSupport;
import com.belnelia.stub.AgentRoutes;
import com.belnelia.stub.XmppStubServer;
import com.belnelia.tvliveremote.BackendTestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.belnelia.nmagent.AgentTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class XMPPUtilTest {

    /**
     * The sender of the commands; its local part "ynm" is what the logOn test looks for in
     * messagesTo.
     */
    private static final String OPERATOR = "ynm@tvlive.local";

    private AgentRoutes.State servers;
    private XmppStubServer xmpp;
    private String user;

    @Before
    public void setUp() throws Exception {
        AgentTestSupport.pointAtBackend();
        servers = AgentTestSupport.servers();
        xmpp = servers.xmpp;
        user = XMPPConfig.getUsername();
        xmpp.addAccount(user, XMPPConfig.getPassword());
    }

    private void login() {
        XMPPUtil.login(user, XMPPConfig.getPassword(), false);
    }

    private Callable<Boolean> online() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.isOnline(user);
            }
        };
    }

    @Test
    public void loginHandlesAndRemovesOfflineCommandsThenOnlyKeepsAlive() throws Exception {
        // Sent while the user is offline, so the server stores the message and hands it over at
        // login.
        xmpp.send(OPERATOR, user, "uploadLog");
        LogUtil.d("XMPPUtilTest", "line to upload");
        login();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return servers.logUploads.size() == 1 && xmpp.offlineMessages(user).isEmpty();
            }
        }, 500, 5000));
        assertTrue(servers.logUploads.get(0).get("log").contains("line to upload"));
        // The stored message is removed exactly once, after the command has run.
        assertEquals(1, xmpp.count("offline-remove " + user + " 1"));

        // Without clearing the last login time, the second call would fall inside the
        // one-per-minute limit.
        AgentTestSupport.forgetLastLogin();
        login();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.count("keepalive " + user) == 1;
            }
        }, 500, 5000));
        // There is still only one login event, because the connected session only sends a
        // keepalive.
        assertEquals(1, xmpp.count("login " + user));
    }

    @Test
    public void authFailureRegistersTheAccountAndLogsIn() throws Exception {
        xmpp.removeAccount(user);
        login();
        assertTrue(waitUntil(online(), 500, 10000));
        List<String> steps = new ArrayList<>();
        // The list is copied first because the server thread may add events while it is walked.
        for (String event : new ArrayList<>(xmpp.events)) {
            if (event.startsWith("auth-failed") || event.startsWith("register") || event.startsWith("login")) {
                steps.add(event);
            }
        }
        assertEquals(Arrays.asList("auth-failed " + user, "register " + user, "login " + user), steps);
    }

    @Test
    public void serverLogoutLeadsToALoginAfterTheReloginInterval() throws Exception {
        SPUtil.putString("xmpp_relogin_interval", "30");
        login();
        assertTrue(waitUntil(online(), 500, 5000));
        xmpp.logout(user);
        // With a 30 s interval and 1 s clock steps, the user must stay offline through the first
        // 25 s and be online within the next 10 s.
        assertFalse(waitUntil(online(), 1000, 25000));
        assertTrue(waitUntil(online(), 1000, 10000));
        assertEquals(2, xmpp.count("login " + user));
        // the relogin adds no second message handler
        xmpp.send(OPERATOR, user, "uploadLog");
        assertTrue(waitUntil(() -> servers.logUploads.size() > 0, 500, 5000));
        // Gives real time for a second upload from a duplicated handler to arrive before the count
        // is checked.
        Thread.sleep(1000);
        assertEquals(1, servers.logUploads.size());
    }

    @Test
    public void logOnSendsTheLogLinesToTheSender() throws Exception {
        login();
        assertTrue(waitUntil(online(), 500, 5000));
        xmpp.send(OPERATOR, user, "logOn");
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // A line is logged on every poll, so at least one is written after logOn has taken
                // effect; it must reach the sender as "tag : message".
                LogUtil.i("XMPPUtilTest", "watched line");
                return xmpp.messagesTo("ynm").contains("XMPPUtilTest : watched line");
            }
        }, 100, 2000));
    }
}
