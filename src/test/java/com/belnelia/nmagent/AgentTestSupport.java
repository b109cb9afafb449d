package com.belnelia.nmagent;

import android.os.Looper;

import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.proxy.xmpp.XMPPConfig;
import com.belnelia.nmagent.proxy.xmpp.XMPPUtil;
import com.belnelia.stub.AgentRoutes;
import com.belnelia.stub.StubBackend;
import com.belnelia.tvliveremote.BackendTestApp;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import tigase.jaxmpp.j2se.Jaxmpp;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the agent tests (app started with BackendTestApp). */
public class AgentTestSupport {

    public static StubBackend backend() {
        return BackendTestApp.backend;
    }

    public static AgentRoutes.State servers() {
        return AgentRoutes.of(backend());
    }

    /**
     * Lets the app's own server-config request finish, then points the agent's settings at the stand-in
     * servers, clears what they kept and logs the box out of XMPP (each test starts logged out).
     */
    public static void pointAtBackend() throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !SPUtil.getString("ynm_url", "").isEmpty();
            }
        }, 50, 1000);
        String base = backend().getBaseUrl();
        SPUtil.putString("ums_url", base + "/ums");
        SPUtil.putString("fuc_url", base + "/fuc");
        SPUtil.putString("ynm_url", base + "/ynm");
        SPUtil.putString("mes_url", base + "/mes");
        SPUtil.putString("xmpp_url", AgentRoutes.xmppUrl(backend()));
        SPUtil.putString("xmpp_domain", AgentRoutes.xmppDomain(backend()));
        backend().failWith = 0;
        AgentRoutes.State s = servers();
        s.boxInfo.clear();
        s.heartbeats.clear();
        s.lagReports.clear();
        s.logUploads.clear();
        s.deviceLogs.clear();
        s.alarms.clear();
        s.events.clear();
        s.xmpp.events.clear();
        s.xmpp.sent.clear();
        s.config.put("interval_ploy", "60");
        s.config.put("interval_ask", "60");
        forgetLastLogin();
        Field xmpp = XMPPUtil.class.getDeclaredField("xmpp");
        xmpp.setAccessible(true);
        ((Jaxmpp) xmpp.get(null)).disconnect();
        // The server ends the session on its own thread.
        for (int i = 0; i < 200 && s.xmpp.isOnline(XMPPConfig.getUsername()); i++) {
            Thread.sleep(10);
        }
    }

    /** XMPPUtil lets one login call through per minute: as if the last one were long ago. */
    public static void forgetLastLogin() throws Exception {
        Field loginTime = XMPPUtil.class.getDeclaredField("loginTime");
        loginTime.setAccessible(true);
        loginTime.setLong(null, 0);
    }

    /**
     * Runs the main looper until the condition holds: about 100 ms of real time (for network answers)
     * per step, then the clock moves on by stepMs (so delayed work and the services' ticks run), for up
     * to fakeMs; then up to 2 s more of real time without moving the clock.
     */
    public static boolean waitUntil(Callable<Boolean> condition, long stepMs, long fakeMs) throws Exception {
        for (long t = 0; t < fakeMs; t += stepMs) {
            if (settle(condition, 5)) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
        }
        return settle(condition, 100);
    }

    private static boolean settle(Callable<Boolean> condition, int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            if (condition.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.call();
    }
}
