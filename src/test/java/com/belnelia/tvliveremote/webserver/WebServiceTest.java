/*
 * Starts WebService fresh for each test and destroys it afterwards. send plays the player's side:
 * it broadcasts ACTION_URL with the JSON, runs the main looper so the receiver answers, and reads
 * the true or false result from the VideoActivity broadcast. A true answer means the playlist can
 * be fetched over HTTP from the local port.
 */
package com.belnelia.tvliveremote.webserver;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belnelia.tvliveremote.BackendTestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The players' local web server: the video broadcast becomes an m3u8 on 127.0.0.1:10079 and is answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class WebServiceTest {

    private Application app;
    private ServiceController<WebService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(WebService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    @Test
    public void videoJsonBecomesAServedPlaylistAndIsAnsweredTrue() throws Exception {
        assertTrue(send("{\"segments\":[{\"duration\":9.5,\"url\":\"http://127.0.0.1/a.ts\"},"
                + "{\"duration\":10.2,\"url\":\"http://127.0.0.1/b.ts\"}]}"));
        // The first playlist is served under the number 1.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:10079/playUrl/1.m3u8").openConnection();
        assertEquals(200, conn.getResponseCode());
        // TARGETDURATION 11 is the longest segment, 10.2 s, taken up to the next whole second;
        // each EXTINF has three decimals, and ENDLIST marks a finished list.
        assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:11\n#EXT-X-MEDIA-SEQUENCE:0\n"
                + "#EXTINF:9.500,\nhttp://127.0.0.1/a.ts\n#EXTINF:10.200,\nhttp://127.0.0.1/b.ts\n#EXT-X-ENDLIST\n",
                read(conn.getInputStream()));
    }

    @Test
    public void videoWithoutSegmentsIsAnsweredFalse() {
        // An empty segment list and text that is not JSON must both be answered false.
        assertFalse(send("{\"segments\":[]}"));
        assertFalse(send("not json"));
    }

    /** Sends the player's broadcast and returns the web server's answer. */
    private boolean send(String json) {
        Intent intent = new Intent(WebServer.ACTION_URL);
        intent.putExtra(WebServer.EXTRA_URL, json);
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Runs the receiver on the main looper, so its answer is sent before the recorded
        // broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The recorded list also holds the request itself, so if no answer were sent the last
        // entry would be the request and the action check would fail.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("com.belnelia.tvliveremote.VideoActivity.ACTION.URL", answer.getAction());
        return answer.getBooleanExtra("com.belnelia.tvliveremote.VideoActivity.EXTRA.URL", false);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // read returns -1 at the end of the stream, which ends the loop.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
