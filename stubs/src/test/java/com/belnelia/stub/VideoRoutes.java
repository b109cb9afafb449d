package com.belnelia.stub;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

/**
 * Player routes of the stand-in EPG server, answered from backend/video.properties:
 * <ul>
 * <li>GET /epg/getLiveChannels: the live channel groups, channels and stream addresses (LiveManager).</li>
 * <li>GET /epg/tinyurl/&lt;id&gt;: resolves a short address to {"ret":"0","result":"&lt;long address&gt;"}; with
 * getm3u8formhttp=true the result is the Base64 of a Baidu-Yun answer {"segments":[{"duration":..,"url":..}]}.
 * An unknown id answers ret "1".</li>
 * </ul>
 */
public class VideoRoutes {

    static void register(final StubBackend b) {
        b.route("/epg/getLiveChannels", new StubBackend.Route() {
            @Override
            public StubBackend.Reply handle(StubBackend.Request request) throws IOException {
                return StubBackend.Reply.json(liveChannels(data(), b.getBaseUrl()));
            }
        });
        b.route("/epg/tinyurl/", new StubBackend.Route() {
            @Override
            public StubBackend.Reply handle(StubBackend.Request request) throws IOException {
                String id = request.path.substring("/epg/tinyurl/".length());
                return StubBackend.Reply.json(resolve(data(), b.getBaseUrl(), id,
                        "true".equals(request.param("getm3u8formhttp"))));
            }
        });
    }

    private static Properties data() throws IOException {
        Properties p = new Properties();
        p.load(new StringReader(StubBackend.readData("video.properties")));
        return p;
    }

    static String liveChannels(Properties p, String base) {
        StringBuilder json = new StringBuilder("{\"ret\":\"0\",\"retInfo\":\"ok\",\"groups\":[");
        String[] groups = p.getProperty("groups", "").split(",");
        for (int g = 0; g < groups.length; g++) {
            String groupId = groups[g].trim();
            json.append(g > 0 ? "," : "").append("{\"groupId\":").append(groupId)
                    .append(",\"groupName\":").append(quote(p.getProperty("group." + groupId + ".name", "")))
                    .append(",\"channels\":[");
            String[] channels = p.getProperty("group." + groupId + ".channels", "").split(",");
            for (int c = 0; c < channels.length; c++) {
                String channelId = channels[c].trim();
                json.append(c > 0 ? "," : "").append("{\"channelId\":").append(channelId)
                        .append(",\"channelName\":").append(quote(p.getProperty("channel." + channelId + ".name", "")))
                        .append(",\"streams\":[");
                int streams = Integer.parseInt(p.getProperty("channel." + channelId + ".streams", "0"));
                for (int s = 0; s < streams; s++) {
                    json.append(s > 0 ? "," : "").append(quote(base + "/epg/live/" + channelId + "/" + s + ".m3u8"));
                }
                json.append("]}");
            }
            json.append("]}");
        }
        return json.append("]}").toString();
    }

    static String resolve(Properties p, String base, String id, boolean baiduYun) {
        String result = null;
        if (baiduYun) {
            String segments = p.getProperty("baiduyun." + id);
            if (segments != null) {
                StringBuilder pan = new StringBuilder("{\"segments\":[");
                String[] list = segments.split(",");
                for (int i = 0; i < list.length; i++) {
                    String[] parts = list[i].trim().split(" ", 2);
                    pan.append(i > 0 ? "," : "").append("{\"duration\":").append(parts[0])
                            .append(",\"url\":").append(quote(parts[1].replace("{base}", base))).append("}");
                }
                pan.append("]}");
                result = Base64.getEncoder().encodeToString(pan.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else {
            String url = p.getProperty("tinyurl." + id);
            if (url != null) {
                result = url.replace("{base}", base);
            }
        }
        if (result == null) {
            return "{\"ret\":\"1\",\"retInfo\":" + quote("unknown tinyurl " + id) + "}";
        }
        return "{\"ret\":\"0\",\"retInfo\":\"ok\",\"result\":" + quote(result) + "}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }
}
