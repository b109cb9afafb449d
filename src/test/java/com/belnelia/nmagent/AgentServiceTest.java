/*
 * Robolectric tests of AgentService and the reporting calls around it, run against the backend
 * that BackendTestApp starts. Before each test, pointAtBackend points the app's server settings at
 * that backend and clears what it recorded. Each test then triggers agent work and polls the
 * recorded requests with waitUntil, which advances the main looper clock in steps so that timed
 * work and ticks run. The agent service is built only by tests that call startAgent, and tearDown
 * destroys it so its ticks do not carry into the next test.
 */
package com.belnelia.nmagent;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.belnelia.base.util.LogUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.bean.LagInfo;
import com.belnelia.nmagent.util.DeviceUtil;
import com.belnelia.stub.AgentRoutes;
import com.belnelia.tvliveremote.BackendTestApp;
import com.belnelia.tvliveremote.utils.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.belnelia.nmagent.AgentTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class AgentServiceTest {

    /**
     * Requests the backend recorded (box info, heartbeats, reports, XMPP); pointAtBackend clears
     * them before each test.
     */
    private AgentRoutes.State servers;
    /**
     * The device serial: box info is keyed by it, and the tests match it in heartbeats, alarms,
     * logs and the XMPP account.
     */
    private String serial;
    /**
     * Stays null unless a test calls startAgent, so tearDown destroys only a service that was
     * created.
     */
    private ServiceController<AgentService> agent;

    @Before
    public void setUp() throws Exception {
        AgentTestSupport.pointAtBackend();
        servers = AgentTestSupport.servers();
        serial = DeviceUtil.getSerialNumber();
    }

    @After
    public void tearDown() {
        if (agent != null) {
            agent.destroy();
        }
    }

    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1, as when the service is
     * started normally.
     */
    private void startAgent() {
        agent = Robolectric.buildService(AgentService.class).create().startCommand(0, 1);
    }

    @Test
    public void appStartsTheAgentWhichReportsTheBoxAndBeatsAtTheConfiguredInterval() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> started = new ArrayList<>();
        // Drains the services started since the app came up; AgentService must be among them
        // before any startAgent call, so the application itself started it.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(String.valueOf(i.getComponent()));
        }
        assertTrue(started.toString(), started.toString().contains(AgentService.class.getName()));

        // Set before startAgent, replacing the 60 that pointAtBackend writes; the later count of 2
        // heartbeats depends on this 3.
        servers.config.put("interval_ploy", "3");
        startAgent();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return servers.heartbeats.size() >= 1;
            }
        }, 1000, 10000));
        assertEquals(Build.MODEL, servers.boxInfo.get(serial).get("model"));
        assertEquals(serial, servers.heartbeats.get(0).get("serialNumber"));
        // Three more ticks give one more heartbeat, not three.
        waitUntil(falseCondition(), 1000, 3000);
        // falseCondition never holds, so the wait above runs all three 1 s steps and moves the
        // clock by exactly 3 s, which is one interval of 3.
        assertEquals(2, servers.heartbeats.size());
    }

    @Test
    public void boxInfoIsReportedAgainTenSecondsAfterAServerError() throws Exception {
        final List<String> requests = AgentTestSupport.backend().requests;
        // Only requests after this index are searched, so earlier traffic from the app cannot
        // satisfy the wait.
        final int before = requests.size();
        // Every backend answer is HTTP 500 until this is reset to 0, so the agent's first box
        // report fails.
        AgentTestSupport.backend().failWith = 500;
        startAgent();
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return requests.subList(before, requests.size()).toString().contains("POST /ynm/boxInfo");
            }
        }, 100, 1000));
        AgentTestSupport.backend().failWith = 0;
        // With 1 s steps, no report may arrive in the first 8 s of clock after the failure and one
        // must arrive in the next 4 s, so the retry lands between about 8 and 12 s.
        assertFalse(waitUntil(boxReported(), 1000, 8000));
        assertTrue(waitUntil(boxReported(), 1000, 4000));
    }

    @Test
    public void lagReportsOfBothPlayersReachTheNetworkManagementServer() throws Exception {
        // Two different LagInfo types go through two entry points, AgentService.report and
        // AssistService.reportLaginfo, and both must end up as lag reports.
        LagInfo older = LagInfo.build();
        older.setMovieName("CCTV-1");
        AgentService.report(older);
        com.belnelia.nmagent.bean.nms.request.LagInfo newer = new com.belnelia.nmagent.bean.nms.request.LagInfo();
        newer.setSerialNumber(serial);
        newer.setMovieName("西游记");
        AssistService.reportLaginfo(newer);
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return servers.lagReports.size() == 2;
            }
        }, 100, 1000));
        // The order in which the two reports arrive is not fixed, so the names are joined and each
        // is checked with contains.
        String names = servers.lagReports.get(0).get("movieName") + servers.lagReports.get(1).get("movieName");
        assertTrue(names, names.contains("CCTV-1") && names.contains("西游记"));
    }

    @Test
    public void serviceAlarmReachesTheNetworkManagementServer() throws Exception {
        Tools.reportServiceAlarm(new IllegalStateException("install failed"), "3006", "1");
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return servers.alarms.size() == 1;
            }
        }, 100, 1000));
        // The alarm is kept as the raw request body, so its JSON fields are matched as text.
        String alarm = servers.alarms.get(0);
        assertTrue(alarm, alarm.contains("\"eventCode\":\"3006\"") && alarm.contains("install failed")
                && alarm.contains("\"serialNumber\":\"" + serial + "\""));
    }

    @Test
    public void deviceLogReportSendsTheLogAndDeletesIt() throws Exception {
        LogUtil.d("AgentServiceTest", "line for the report");
        // Taken after the line is logged, so this is the file that holds it.
        final File log = LogUtil.getCurrLogFile();
        AgentService.reportLog("2046");
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // read returns an empty string for a missing file, so a deleted log also counts as
                // cleared.
                return servers.deviceLogs.size() == 1 && !read(log).contains("line for the report");
            }
        }, 100, 1000));
        assertEquals("2046", servers.deviceLogs.get(0).get("code"));
        assertEquals(serial, servers.deviceLogs.get(0).get("id"));
        assertTrue(servers.deviceLogs.get(0).get("log").contains("line for the report"));
    }

    @Test
    public void deviceLogIsKeptWhenTheServerIsUnreachable() throws Exception {
        // Binding port 0 and closing the socket at once leaves a port with no listener, so the log
        // upload is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        SPUtil.putString("ums_url", "http://127.0.0.1:" + closed.getLocalPort() + "/ums");
        LogUtil.d("AgentServiceTest", "line for the report");
        final File log = LogUtil.getCurrLogFile();
        AgentService.reportLog("2046");
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits for the failure line that the upload writes to the log, then checks that
                // the report line is still in the file.
                return read(log).contains("postDeviceLog onError");
            }
        }, 100, 1000));
        assertTrue(read(log).contains("line for the report"));
    }

    @Test
    public void offlineLoginStatusMakesTheBoxLogInToXmpp() throws Exception {
        List<String> requests = AgentTestSupport.backend().requests;
        int before = requests.size();
        servers.xmpp.addAccount(serial, serial);
        // The status question is then asked every second instead of every 60 s.
        servers.config.put("interval_ask", "1");
        startAgent();
        // Online before the app's own login tick (10 s): the FUC answer "offline" forced the login.
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return servers.xmpp.isOnline(serial);
            }
        }, 500, 8000));
        // Only requests made after this test began are searched for the status query that carries
        // this serial.
        assertTrue(requests.subList(before, requests.size()).toString().contains("GET /fuc/xmpp_status?id=" + serial));
    }

    /**
     * Holds once box info for this serial has been recorded; used twice to bound when the retry
     * may happen.
     */
    private Callable<Boolean> boxReported() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return servers.boxInfo.containsKey(serial);
            }
        };
    }

    /**
     * Never holds, so waitUntil always runs its full fakeMs of clock steps.
     */
    private static Callable<Boolean> falseCondition() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        };
    }

    /**
     * Reads the whole file as UTF-8, or returns an empty string when the file does not exist.
     */
    private static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }
}
