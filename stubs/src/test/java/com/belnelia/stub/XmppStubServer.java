package com.belnelia.stub;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the XMPP server the agent logs in to: the peer of the Tigase jaxmpp stand-in
 * (stubs/src/main/java/tigase/jaxmpp). One TCP server on 127.0.0.1 with a line protocol: each line is a name and
 * " key=value" pairs with URL-encoded values. Requests with an "id" are answered "result id=.." or
 * "error id=.. condition=..".
 * <ul>
 * <li>login jid password resource: an account of this domain with that password gets a session (an earlier
 * session of the account is closed); anything else is "not-authorized".</li>
 * <li>register username password [email]: in-band registration; an existing account is a "conflict".</li>
 * <li>presence: the session becomes available and gets the messages kept offline for it (they stay kept).</li>
 * <li>offline-info: "count" and "nodes" of the kept messages; offline-remove [nodes]: removes them (all when no
 * nodes are named), answering "removed".</li>
 * <li>message to body: delivered at once to an available session of the recipient, else kept offline.</li>
 * <li>keepalive (counted), logout (ends the session).</li>
 * </ul>
 * Tests send messages to the app with {@link #send}, end its session with {@link #logout}, and read what it did.
 */
public class XmppStubServer {

    /** One client connection. */
    private class Session {
        final Socket socket;
        final Writer out;
        volatile String user;
        volatile boolean available;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }

        void write(String line) {
            try {
                synchronized (out) {
                    out.write(line);
                    out.write('\n');
                    out.flush();
                }
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final String domain;
    private final ServerSocket serverSocket;
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Messages kept offline, by account: {node, from, body}. */
    private final Map<String, List<String[]>> offline = new LinkedHashMap<>();
    private int nextNode;

    /** What happened, in order: "login user", "auth-failed user", "register user", "presence user",
     * "keepalive user", "offline-remove user N", "logout user", "closed user". */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /** Messages the clients sent: {from, to, body}. */
    public final List<String[]> sent = Collections.synchronizedList(new ArrayList<String[]>());

    private XmppStubServer(int port, String domain) throws IOException {
        this.domain = domain;
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread("xmpp-stub-accept") {
            @Override
            public void run() {
                acceptLoop();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on the given port (0: any free port) for the given domain. */
    public static XmppStubServer start(int port, String domain) throws IOException {
        return new XmppStubServer(port, domain);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Session session : sessions.values()) {
            session.close();
        }
    }

    public void addAccount(String user, String password) {
        accounts.put(user, password);
    }

    public void removeAccount(String user) {
        accounts.remove(user);
    }

    public boolean hasAccount(String user) {
        return accounts.containsKey(user);
    }

    /** True while the account has a logged-in session. */
    public boolean isOnline(String user) {
        return user != null && sessions.containsKey(user);
    }

    /** Sends a message from the given address to an account: delivered now when it is available, else kept. */
    public void send(String from, String toUser, String body) {
        deliver(from, toUser, body);
    }

    /** Bodies of the messages kept offline for the account. */
    public synchronized List<String> offlineMessages(String user) {
        List<String> bodies = new ArrayList<>();
        List<String[]> kept = offline.get(user);
        if (kept != null) {
            for (String[] m : kept) {
                bodies.add(m[2]);
            }
        }
        return bodies;
    }

    /** Ends the account's session from the server side (the client sees its stream close). */
    public void logout(String user) {
        Session session = sessions.remove(user);
        if (session != null) {
            events.add("logout " + user);
            session.close();
        }
    }

    /** Bodies of the messages clients sent to the account, in order. */
    public List<String> messagesTo(String user) {
        List<String> bodies = new ArrayList<>();
        synchronized (sent) {
            for (String[] m : sent) {
                if (user.equals(local(m[1]))) {
                    bodies.add(m[2]);
                }
            }
        }
        return bodies;
    }

    /** How often an event ("login user", "keepalive user", ...) happened. */
    public int count(String event) {
        int n = 0;
        synchronized (events) {
            for (String e : events) {
                if (e.equals(event)) {
                    n++;
                }
            }
        }
        return n;
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread reader = new Thread("xmpp-stub-session") {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                };
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Session session = null;
        try {
            session = new Session(socket);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    handle(session, line.trim());
                }
            }
        } catch (IOException ignored) {
        } finally {
            if (session != null) {
                session.close();
                String user = session.user;
                if (user != null && sessions.remove(user, session)) {
                    events.add("closed " + user);
                }
            }
        }
    }

    private void handle(Session session, String line) throws IOException {
        String[] parts = line.split(" ");
        String name = parts[0];
        Map<String, String> a = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                a.put(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
            }
        }
        String id = a.get("id");
        String user = session.user;
        if ("login".equals(name)) {
            login(session, id, a.get("jid"), a.get("password"));
        } else if ("register".equals(name)) {
            String username = a.get("username");
            if (username == null || username.isEmpty() || accounts.putIfAbsent(username, String.valueOf(a.get("password"))) != null) {
                session.write(error(id, "conflict"));
            } else {
                events.add("register " + username);
                session.write(result(id));
            }
        } else if (user == null) {
            if (id != null) {
                session.write(error(id, "not-authorized"));
            }
        } else if ("presence".equals(name)) {
            events.add("presence " + user);
            session.available = true;
            List<String[]> kept;
            synchronized (this) {
                kept = offline.containsKey(user) ? new ArrayList<>(offline.get(user)) : new ArrayList<String[]>();
            }
            for (String[] m : kept) {
                session.write(message(m[1], user + "@" + domain, m[2]) + " node=" + enc(m[0]));
            }
        } else if ("offline-info".equals(name)) {
            List<String> nodes = new ArrayList<>();
            synchronized (this) {
                if (offline.containsKey(user)) {
                    for (String[] m : offline.get(user)) {
                        nodes.add(m[0]);
                    }
                }
            }
            session.write(result(id) + " count=" + nodes.size() + " nodes=" + enc(join(nodes)));
        } else if ("offline-remove".equals(name)) {
            List<String> only = a.containsKey("nodes") ? Arrays.asList(a.get("nodes").split(",")) : null;
            int removed = 0;
            synchronized (this) {
                List<String[]> kept = offline.get(user);
                if (kept != null) {
                    for (Iterator<String[]> it = kept.iterator(); it.hasNext(); ) {
                        String node = it.next()[0];
                        if (only == null || only.contains(node)) {
                            it.remove();
                            removed++;
                        }
                    }
                }
            }
            events.add("offline-remove " + user + " " + removed);
            session.write(result(id) + " removed=" + removed);
        } else if ("message".equals(name)) {
            String from = user + "@" + domain;
            String to = String.valueOf(a.get("to"));
            sent.add(new String[]{from, to, String.valueOf(a.get("body"))});
            deliver(from, local(to), String.valueOf(a.get("body")));
        } else if ("keepalive".equals(name)) {
            events.add("keepalive " + user);
        } else if ("logout".equals(name)) {
            sessions.remove(user, session);
            events.add("logout " + user);
            session.close();
        } else if (id != null) {
            session.write(error(id, "bad-request"));
        }
    }

    private void login(Session session, String id, String jid, String password) {
        String user = jid == null ? null : local(jid);
        String jidDomain = jid == null || jid.indexOf('@') < 0 ? "" : jid.substring(jid.indexOf('@') + 1);
        String known = user == null ? null : accounts.get(user);
        if (known == null || !domain.equals(jidDomain) || !known.equals(password)) {
            events.add("auth-failed " + user);
            session.write(error(id, "not-authorized"));
            return;
        }
        session.user = user;
        Session earlier = sessions.put(user, session);
        if (earlier != null && earlier != session) {
            earlier.close();
        }
        events.add("login " + user);
        session.write(result(id));
    }

    private void deliver(String from, String toUser, String body) {
        Session session = sessions.get(toUser);
        if (session != null && session.available) {
            session.write(message(from, toUser + "@" + domain, body));
            return;
        }
        synchronized (this) {
            List<String[]> kept = offline.get(toUser);
            if (kept == null) {
                kept = new ArrayList<>();
                offline.put(toUser, kept);
            }
            kept.add(new String[]{"n" + (++nextNode), from, body});
        }
    }

    private static String local(String jid) {
        String s = jid;
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int at = s.indexOf('@');
        return at < 0 ? s : s.substring(0, at);
    }

    private static String message(String from, String to, String body) {
        return "message from=" + enc(from) + " to=" + enc(to) + " body=" + enc(body);
    }

    private static String result(String id) {
        return "result id=" + enc(String.valueOf(id));
    }

    private static String error(String id, String condition) {
        return "error id=" + enc(String.valueOf(id)) + " condition=" + condition;
    }

    private static String join(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(sb.length() > 0 ? "," : "").append(v);
        }
        return sb.toString();
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
