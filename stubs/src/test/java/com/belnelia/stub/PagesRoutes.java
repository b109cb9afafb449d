package com.belnelia.stub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Portal and search routes of the stand-in EPG server, answered from backend/pages.properties and
 * the phones bound to each box (kept per box id, starting from the data file):
 * <ul>
 * <li>/epg/getAssetInfo?assetId=, /epg/getAssetSrcInfo?resourceCode=: an asset and the apps that play it
 * (play commands hidden as Base64).</li>
 * <li>/epg/getSearchWords, /epg/getSearchPrompt?keyword=, /epg/search?keyword=: hot words, prompted
 * keywords, assets found by category (name, director or actor contains the keyword).</li>
 * <li>/epg/getMarquees?id=, /epg/getVideoList?id=, /epg/getBackdoorInfo?id=: notices, recommended
 * videos, what the server knows about the box.</li>
 * <li>/epg/getBindedDeviceList?id=, /epg/unBindDevice?id=&amp;deviceId=: the box's bound phones.</li>
 * <li>/epg/getProgram?assetId=, /epg/getProgramList?id=: a program's episodes and related programs.</li>
 * <li>/epg/img/&lt;name&gt;.png: a solid placeholder image for every poster, logo and QR image address.</li>
 * </ul>
 * An unknown id answers ret "1".
 */
public class PagesRoutes {

    /** Bound phone ids per box id. */
    private final Map<String, List<String>> bound = new HashMap<>();

    private final String base;

    private PagesRoutes(String base) {
        this.base = base;
    }

    static void register(StubBackend b) {
        final PagesRoutes r = new PagesRoutes(b.getBaseUrl());
        b.route("/epg/img/", new StubBackend.Route() {
            @Override
            public StubBackend.Reply handle(StubBackend.Request request) throws IOException {
                return new StubBackend.Reply(200, "image/png", png(request.path));
            }
        });
        String[] endpoints = {"getAssetInfo", "getAssetSrcInfo", "getSearchWords", "getSearchPrompt", "search",
                "getMarquees", "getVideoList", "getBackdoorInfo", "getBindedDeviceList", "unBindDevice",
                "getProgram", "getProgramList"};
        for (final String endpoint : endpoints) {
            b.route("/epg/" + endpoint, new StubBackend.Route() {
                @Override
                public StubBackend.Reply handle(StubBackend.Request request) throws IOException {
                    if (!request.path.equals("/epg/" + endpoint)) {
                        return null;
                    }
                    Properties p = new Properties();
                    p.load(new StringReader(StubBackend.readData("pages.properties")));
                    return StubBackend.Reply.json(r.answer(endpoint, request, p));
                }
            });
        }
    }

    private synchronized String answer(String endpoint, StubBackend.Request q, Properties p) {
        switch (endpoint) {
            case "getAssetInfo": {
                String id = q.param("assetId");
                if (id == null || p.getProperty("asset." + id + ".name") == null) {
                    return fail("unknown asset " + id);
                }
                return ok("asset", asset(p, id));
            }
            case "getAssetSrcInfo": {
                String id = q.param("resourceCode");
                if (id == null || p.getProperty("asset." + id + ".name") == null) {
                    return fail("unknown asset " + id);
                }
                List<String> sources = new ArrayList<>();
                for (String src : list(p.getProperty("asset." + id + ".sources"))) {
                    String cmd = p.getProperty("source." + src + ".cmd", "").replace("{asset}", id);
                    String pkg = p.getProperty("source." + src + ".pkg");
                    sources.add(obj("name", p.getProperty("source." + src + ".name"), "pkgName", pkg,
                            "logo", img("logo-" + src), "apkUrl", base + "/apk/" + pkg + ".apk")
                            .replaceFirst("}$", ",\"data\":" + obj("cmd", Base64.getEncoder()
                                    .encodeToString(cmd.getBytes(StandardCharsets.UTF_8))) + "}"));
                }
                return ok("srcList", array(sources));
            }
            case "getSearchWords": {
                List<String> words = new ArrayList<>();
                for (String field : list(p.getProperty("words"))) {
                    words.add("{\"fieldCode\":" + quote(field) + ",\"hotList\":"
                            + strings(list(p.getProperty("words." + field))) + "}");
                }
                return ok("words", array(words));
            }
            case "getSearchPrompt": {
                String keyword = q.param("keyword");
                List<String> found = new ArrayList<>();
                for (String id : list(p.getProperty("assets"))) {
                    for (String text : new String[]{p.getProperty("asset." + id + ".name"),
                            p.getProperty("asset." + id + ".director")}) {
                        if (matches(text, keyword) && !found.contains(text)) {
                            found.add(text);
                        }
                    }
                }
                List<String> prompts = new ArrayList<>();
                for (String text : found) {
                    prompts.add(obj("keyWord", text));
                }
                return ok("result", array(prompts));
            }
            case "search": {
                String keyword = q.param("keyword");
                Map<String, List<String>> byCategory = new LinkedHashMap<>();
                for (String id : list(p.getProperty("assets"))) {
                    String prefix = "asset." + id + ".";
                    if (matches(p.getProperty(prefix + "name"), keyword) || matches(p.getProperty(prefix + "director"), keyword)
                            || matches(p.getProperty(prefix + "actors"), keyword)) {
                        String category = p.getProperty(prefix + "category", "");
                        if (!byCategory.containsKey(category)) {
                            byCategory.put(category, new ArrayList<String>());
                        }
                        byCategory.get(category).add(obj("resourceCode", id, "assetName", p.getProperty(prefix + "name"),
                                "year", p.getProperty(prefix + "year"), "assetTag", p.getProperty(prefix + "types"),
                                "director", p.getProperty(prefix + "director"), "leadingActor", p.getProperty(prefix + "actors"),
                                "posterServer", base + "/epg/img/")
                                .replaceFirst("}$", ",\"posterList\":[" + obj("localPath", "poster-" + id + ".png") + "]}"));
                    }
                }
                List<String> categories = new ArrayList<>();
                for (Map.Entry<String, List<String>> category : byCategory.entrySet()) {
                    categories.add("{\"categoryName\":" + quote(category.getKey()) + ",\"result\":" + array(category.getValue()) + "}");
                }
                return ok("result", array(categories));
            }
            case "getMarquees": {
                List<String> marquees = new ArrayList<>();
                for (String m : list(p.getProperty("marquees"))) {
                    String prefix = "marquee." + m + ".";
                    List<String> infos = new ArrayList<>();
                    for (String text : p.getProperty(prefix + "texts", "").split("\\|")) {
                        infos.add("{\"content\":" + quote(text) + ",\"font\":"
                                + obj("color", p.getProperty(prefix + "color"), "size", p.getProperty(prefix + "size")) + "}");
                    }
                    marquees.add("{\"marqueeId\":" + quote(m) + ",\"position\":" + quote(p.getProperty(prefix + "position"))
                            + ",\"speed\":" + p.getProperty(prefix + "speed", "1") + ",\"infoList\":" + array(infos) + "}");
                }
                return ok("marqueeList", array(marquees));
            }
            case "getVideoList": {
                List<String> videos = new ArrayList<>();
                for (String id : list(p.getProperty("videos"))) {
                    videos.add(obj("assetId", id, "assetName", p.getProperty("asset." + id + ".name"),
                            "posterUrl", img("poster-" + id)));
                }
                return ok("videoList", array(videos));
            }
            case "getBackdoorInfo": {
                List<String> lines = new ArrayList<>();
                lines.add(obj("name", "已绑定手机", "value", String.valueOf(boundTo(q.param("id"), p).size())));
                for (String line : p.getProperty("backdoor", "").split(";")) {
                    String[] parts = line.split("\\|", 2);
                    if (parts.length == 2) {
                        lines.add(obj("name", parts[0], "value", parts[1]));
                    }
                }
                return ok("infoList", array(lines));
            }
            case "getBindedDeviceList": {
                List<String> devices = new ArrayList<>();
                for (String d : boundTo(q.param("id"), p)) {
                    devices.add(obj("deviceId", d, "deviceName", p.getProperty("device." + d + ".name"),
                            "bindTime", p.getProperty("device." + d + ".bindTime")));
                }
                return ok("deviceList", array(devices));
            }
            case "unBindDevice": {
                if (!boundTo(q.param("id"), p).remove(q.param("deviceId"))) {
                    return fail("device " + q.param("deviceId") + " is not bound");
                }
                return "{\"ret\":\"0\",\"retInfo\":\"ok\"}";
            }
            case "getProgram": {
                String id = q.param("assetId");
                String subs = id == null ? null : p.getProperty("program." + id + ".subs");
                if (subs == null) {
                    return fail("no program for " + id);
                }
                List<String> list = new ArrayList<>();
                for (String sub : subs.split(";")) {
                    String[] f = sub.split("\\|", -1);
                    list.add(obj("seqNum", f[0], "beginTime", f[1], "endTime", f[2], "eventName", f[3], "channelCode", f[4]));
                }
                return ok("program", "{\"id\":" + quote(id) + ",\"name\":" + quote(p.getProperty("asset." + id + ".name", ""))
                        + ",\"subs\":" + array(list) + "}");
            }
            case "getProgramList": {
                String id = q.param("id");
                String related = id == null ? null : p.getProperty("program." + id + ".related");
                if (related == null) {
                    return fail("no related programs for " + id);
                }
                List<String> programs = new ArrayList<>();
                for (String r : list(related)) {
                    programs.add(obj("id", r, "name", p.getProperty("asset." + r + ".name"), "imgHBig", img("poster-" + r)));
                }
                return ok("programList", array(programs));
            }
            default:
                return fail("unknown endpoint " + endpoint);
        }
    }

    private String asset(Properties p, String id) {
        String prefix = "asset." + id + ".";
        String json = obj("resourceCode", id, "assetName", p.getProperty(prefix + "name"), "qrcodeImg", img("qr-" + id),
                "dbScore", p.getProperty(prefix + "score"), "publishDate", p.getProperty(prefix + "date"),
                "assetTypes", p.getProperty(prefix + "types"), "director", p.getProperty(prefix + "director"),
                "leadingActor", p.getProperty(prefix + "actors"), "summaryLong", p.getProperty(prefix + "plot"));
        String poster = p.getProperty(prefix + "poster", "yes").isEmpty() ? "" : obj("localPath", img("poster-" + id));
        return json.replaceFirst("}$", ",\"posterInfo\":[" + poster + "]}");
    }

    /** The bound phones of a box: the data file's list the first time the box asks. */
    private List<String> boundTo(String boxId, Properties p) {
        String key = boxId == null ? "" : boxId;
        if (!bound.containsKey(key)) {
            bound.put(key, new ArrayList<>(list(p.getProperty("devices"))));
        }
        return bound.get(key);
    }

    private String img(String name) {
        return base + "/epg/img/" + name + ".png";
    }

    private static boolean matches(String text, String keyword) {
        return text != null && keyword != null && !keyword.isEmpty() && text.contains(keyword);
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv != null) {
            for (String s : csv.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static String ok(String field, String json) {
        return "{\"ret\":\"0\",\"retInfo\":\"ok\"," + quote(field) + ":" + json + "}";
    }

    private static String fail(String why) {
        return "{\"ret\":\"1\",\"retInfo\":" + quote(why) + "}";
    }

    /** A JSON object of string fields given as name, value pairs; null values are left out. */
    private static String obj(String... nameValues) {
        StringBuilder json = new StringBuilder("{");
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            if (nameValues[i + 1] != null) {
                json.append(json.length() > 1 ? "," : "").append(quote(nameValues[i])).append(':').append(quote(nameValues[i + 1]));
            }
        }
        return json.append('}').toString();
    }

    private static String array(List<String> items) {
        return "[" + String.join(",", items) + "]";
    }

    private static String strings(List<String> items) {
        List<String> quoted = new ArrayList<>();
        for (String s : items) {
            quoted.add(quote(s));
        }
        return array(quoted);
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

    /** A 64x64 PNG of one colour chosen by the image's name. */
    private static byte[] png(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color color = Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
