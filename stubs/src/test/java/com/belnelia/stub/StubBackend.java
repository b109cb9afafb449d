package com.belnelia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's backend servers (IEPG/EPG, UMS, FUC, YNM, update and app servers): one small HTTP
 * server on 127.0.0.1 that keeps state and answers from the request and the data files under
 * {@code backend/} on the test class path. Each area registers its routes in its own class (see {@link #start}).
 */
public class StubBackend {

    /** One route: answers a request, or returns null for 404. */
    public interface Route {
        Reply handle(Request request) throws IOException;
    }

    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final byte[] body;

        Request(String method, String path, Map<String, String> params, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    public static class Reply {
        public final int status;
        public final String contentType;
        public final byte[] body;

        public Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(String json) {
            return new Reply(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply error(int status, String message) {
            return new Reply(status, "text/plain", message.getBytes(StandardCharsets.UTF_8));
        }
    }

    private final HttpServer server;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    /** Every request the app made, as "METHOD /path?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Status that every route answers with instead of its own reply while not 0 (an error path for tests). */
    public volatile int failWith;

    private StubBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
    }

    /** Starts the backend on the given port (0: any free port) with every area's routes. */
    public static StubBackend start(int port) throws IOException {
        StubBackend backend = new StubBackend(port);
        // Each area adds its routes here.
        PagesRoutes.register(backend);
        VideoRoutes.register(backend);
        WebserverRoutes.register(backend);
        AgentRoutes.register(backend);
        CoreRoutes.register(backend);
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL of this backend, "http://127.0.0.1:PORT". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Adds a route for every path that starts with the prefix; the longest prefix wins. */
    public void route(String pathPrefix, Route route) {
        routes.put(pathPrefix, route);
    }

    /** Reads a data file under backend/ on the class path. */
    public static String readData(String name) throws IOException {
        InputStream in = StubBackend.class.getClassLoader().getResourceAsStream("backend/" + name);
        if (in == null) {
            throw new IOException("no data file " + name);
        }
        return new String(readAll(in), StandardCharsets.UTF_8);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
        byte[] body = readAll(exchange.getRequestBody());
        Map<String, String> params = new LinkedHashMap<>();
        parseParams(query, params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseParams(new String(body, StandardCharsets.UTF_8), params);
        }
        Route best = null;
        String bestPrefix = "";
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            if (path.startsWith(entry.getKey()) && entry.getKey().length() > bestPrefix.length()) {
                best = entry.getValue();
                bestPrefix = entry.getKey();
            }
        }
        Reply reply;
        if (failWith != 0) {
            reply = Reply.error(failWith, "failure set by the test");
        } else if (best == null) {
            reply = null;
        } else {
            try {
                reply = best.handle(new Request(exchange.getRequestMethod(), path, params, body));
            } catch (RuntimeException e) {
                reply = Reply.error(500, String.valueOf(e));
            }
        }
        if (reply == null) {
            reply = Reply.error(404, "no route for " + path);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static void parseParams(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
