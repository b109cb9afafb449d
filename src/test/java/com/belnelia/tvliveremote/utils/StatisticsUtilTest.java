/*
 * Sends two events along different paths, an ACTION_EVENT broadcast with extras and a direct
 * reportSearchResult call. It then waits for the test statistics server to have recorded both, and
 * checks each event's fields by event id.
 */
package com.belnelia.tvliveremote.utils;

import android.app.Application;
import android.content.Intent;

import com.belnelia.nmagent.AgentTestSupport;
import com.belnelia.stub.AgentRoutes;
import com.belnelia.tvliveremote.BackendTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.belnelia.nmagent.AgentTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class StatisticsUtilTest {

    @Test
    public void eventsOfOtherAppsAndOfTheScreensReachTheStatisticsServer() throws Exception {
        AgentTestSupport.pointAtBackend();
        final AgentRoutes.State servers = AgentTestSupport.servers();
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(StatisticsUtil.ACTION_EVENT)
                .putExtra(StatisticsUtil.EXTRA_EVENT_ID, "game_over").putExtra("score", "9"));
        StatisticsUtil.reportSearchResult("西游记");
        // Polls until exactly two events have arrived; a wait that ends on the time limit gives
        // false and fails the assertTrue.
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return servers.events.size() == 2;
            }
        }, 100, 1000));
        // Keyed by eventId because the broadcast and the direct call may reach the server in
        // either order.
        Map<String, Map<String, String>> byId = new HashMap<>();
        for (Map<String, String> event : servers.events) {
            byId.put(event.get("eventId"), event);
        }
        // The broadcast's extra "score" must arrive as an event field, and the search text as
        // assetName.
        assertEquals("9", byId.get("game_over").get("score"));
        assertEquals("西游记", byId.get("search_result").get("assetName"));
    }
}
