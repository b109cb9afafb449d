// Stand-in for Tigase jaxmpp (tigase.jaxmpp.j2se.Jaxmpp): an XMPP-like client over one plain TCP stream to the
// configured server and port. It speaks the stand-in's line protocol (see Stanza): each request carries an "id"
// and the server answers "result id=.." or "error id=.. condition=..". A reader thread takes the answers and the
// stanzas the server pushes ("message" lines go to the modules) and fires the events on the bus:
// LoggedIn after a good login, AuthFailed when the server refuses the account, ConnectionClosed whenever the
// stream ends, and LoggedOut when a logged-in stream ends without the client asking (server logout, lost stream).
package tigase.jaxmpp.j2se;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.JaxmppCore;
import tigase.jaxmpp.core.client.PacketWriter;
import tigase.jaxmpp.core.client.XMPPException;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.modules.auth.AuthModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.SaslModule;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.j2se.connection.ConnectionManager;

public class Jaxmpp extends JaxmppCore {

    private static final String TAG = "jaxmpp";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final long RESPONSE_TIMEOUT_MS = 30000;

    /** One TCP stream with its pending requests. */
    private static class Stream {
        final Socket socket;
        final Writer out;
        final Map<String, AsyncCallback> pending = new ConcurrentHashMap<>();
        volatile boolean closedByClient;

        Stream(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        }
    }

    private final ConnectionConfiguration configuration = new ConnectionConfiguration();
    private final AtomicInteger nextId = new AtomicInteger();
    private volatile Stream stream;
    private volatile boolean loggedIn;
    private Timer timer;

    private final PacketWriter writer = new PacketWriter() {
        @Override
        public void write(Stanza stanza) throws JaxmppException {
            send(currentStream(), stanza, null);
        }

        @Override
        public void write(Stanza stanza, AsyncCallback callback) throws JaxmppException {
            send(currentStream(), stanza, callback);
        }
    };

    public ConnectionConfiguration getConnectionConfiguration() {
        return configuration;
    }

    @Override
    protected PacketWriter getWriter() {
        return writer;
    }

    /** True while a stream is open and logged in. */
    public boolean isConnected() {
        Stream s = stream;
        return s != null && loggedIn && !s.socket.isClosed();
    }

    /**
     * Opens a new stream (an earlier one is dropped without events) and logs in; returns once the server has
     * answered. A refused account fires AuthFailed and leaves the stream open (for in-band registration);
     * a stream that cannot be opened, or no answer, throws.
     */
    public void login() throws JaxmppException {
        dropStream();
        String host = configuration.getServer();
        int port = configuration.getPort();
        if (host == null || host.isEmpty()) {
            throw new JaxmppException("no server configured");
        }
        Socket socket = new Socket();
        final Stream s;
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s = new Stream(socket);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw new JaxmppException("cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
        stream = s;
        startReader(s);

        final CountDownLatch answered = new CountDownLatch(1);
        final XMPPException.ErrorCondition[] failure = new XMPPException.ErrorCondition[1];
        // Login here is one request line with the password as an attribute, whereas a real XMPP
        // client negotiates SASL, and TLS unless disabled, on an XML stream.
        Stanza request = new Stanza("login")
                .setAttribute("jid", String.valueOf(configuration.getUserJID()))
                .setAttribute("password", configuration.getUserPassword())
                .setAttribute("resource", configuration.getResource())
                .setAttribute("domain", configuration.getDomain());
        send(s, request, new AsyncCallback() {
            @Override
            public void onSuccess(Stanza responseStanza) {
                loggedIn = true;
                answered.countDown();
                eventBus.fire(new LoggedInHandler.LoggedInEvent(sessionObject));
            }

            @Override
            public void onError(Stanza responseStanza, XMPPException.ErrorCondition error) {
                failure[0] = error;
                answered.countDown();
                if (error == XMPPException.ErrorCondition.not_authorized) {
                    eventBus.fire(new AuthModule.AuthFailedHandler.AuthFailedEvent(sessionObject,
                            SaslModule.SaslError.not_authorized));
                }
            }

            @Override
            public void onTimeout() {
                answered.countDown();
            }
        });
        try {
            answered.await(RESPONSE_TIMEOUT_MS + 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (loggedIn || failure[0] == XMPPException.ErrorCondition.not_authorized) {
            return;
        }
        dropStream();
        throw new JaxmppException("login failed: " + (failure[0] == null ? "no answer" : failure[0]));
    }

    /** Logs out and closes the stream; fires ConnectionClosed (not LoggedOut: the client asked for it). */
    public void disconnect() throws JaxmppException {
        Stream s = stream;
        if (s == null) {
            return;
        }
        s.closedByClient = true;
        try {
            send(s, new Stanza("logout"), null);
        } catch (JaxmppException ignored) {
        }
        stream = null;
        loggedIn = false;
        close(s);
        eventBus.fire(new ConnectionManager.ConnectionClosedHandler.ConnectionClosedEvent(sessionObject));
    }

    /** Tells the server the logged-in stream is alive; throws when there is none or it broke. */
    public void keepalive() throws JaxmppException {
        Stream s = stream;
        if (s == null || !loggedIn) {
            throw new JaxmppException("not connected");
        }
        send(s, new Stanza("keepalive"), null);
    }

    private Stream currentStream() throws JaxmppException {
        Stream s = stream;
        if (s == null) {
            throw new JaxmppException("not connected");
        }
        return s;
    }

    private void send(final Stream s, Stanza stanza, AsyncCallback callback) throws JaxmppException {
        if (callback != null) {
            final String id = String.valueOf(nextId.incrementAndGet());
            stanza.setAttribute("id", id);
            s.pending.put(id, callback);
            timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    AsyncCallback late = s.pending.remove(id);
                    if (late != null) {
                        try {
                            late.onTimeout();
                        } catch (Exception e) {
                            Log.w(TAG, "timeout callback failed: " + e);
                        }
                    }
                }
            }, RESPONSE_TIMEOUT_MS);
        }
        try {
            synchronized (s.out) {
                s.out.write(stanza.toLine());
                s.out.write('\n');
                s.out.flush();
            }
        } catch (IOException e) {
            if (stanza.getId() != null) {
                s.pending.remove(stanza.getId());
            }
            streamEnded(s);
            throw new JaxmppException("stream closed: " + e.getMessage(), e);
        }
    }

    private void startReader(final Stream s) {
        Thread reader = new Thread("jaxmpp-reader") {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (!line.trim().isEmpty()) {
                            handle(s, Stanza.parse(line));
                        }
                    }
                } catch (IOException ignored) {
                } finally {
                    streamEnded(s);
                }
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private void handle(Stream s, Stanza stanza) {
        String name = stanza.getName();
        try {
            if ("result".equals(name) || "error".equals(name)) {
                AsyncCallback callback = stanza.getId() == null ? null : s.pending.remove(stanza.getId());
                if (callback == null) {
                    return;
                }
                if ("result".equals(name)) {
                    callback.onSuccess(stanza);
                } else {
                    callback.onError(stanza, XMPPException.ErrorCondition.fromWire(stanza.getAttribute("condition")));
                }
                return;
            }
            for (XmppModule module : modulesManager.getModules()) {
                if (module.process(stanza)) {
                    return;
                }
            }
            Log.d(TAG, "stanza not handled: " + stanza.getAsString());
        } catch (Exception e) {
            Log.w(TAG, "handling " + name + " failed: " + e);
        }
    }

    /** The stream ended on its own (server closed it, or it broke): fire the events once. */
    private void streamEnded(Stream s) {
        boolean wasLoggedIn;
        synchronized (this) {
            if (s.closedByClient || stream != s) {
                return;
            }
            stream = null;
            wasLoggedIn = loggedIn;
            loggedIn = false;
        }
        close(s);
        eventBus.fire(new ConnectionManager.ConnectionClosedHandler.ConnectionClosedEvent(sessionObject));
        if (wasLoggedIn) {
            eventBus.fire(new LoggedOutHandler.LoggedOutEvent(sessionObject));
        }
    }

    /** Closes the current stream without events (before a new login). */
    private void dropStream() {
        Stream s = stream;
        if (s != null) {
            s.closedByClient = true;
            stream = null;
            loggedIn = false;
            close(s);
        }
    }

    private void close(Stream s) {
        try {
            s.socket.close();
        } catch (IOException ignored) {
        }
        List<AsyncCallback> left = new ArrayList<>(s.pending.values());
        s.pending.clear();
        for (AsyncCallback callback : left) {
            try {
                callback.onError(null, XMPPException.ErrorCondition.service_unavailable);
            } catch (Exception e) {
                Log.w(TAG, "error callback failed: " + e);
            }
        }
    }

    private synchronized Timer timer() {
        if (timer == null) {
            timer = new Timer("jaxmpp-timeout", true);
        }
        return timer;
    }
}
