/*
 * Keeps one XMPP client for the whole process and logs it in to the server from XMPPConfig with
 * stored credentials. The public login throttles calls to one per minute: a connected client that
 * is not forced only gets a keepalive, while any other call queues loginRunnable on the main
 * looper. That runnable reads the relogin interval, then configures the client and logs in on a
 * new thread. Event handlers close the loop: a logout queues another login, a login hands the
 * client to MsgListener and fetches offline messages, and an auth failure tries in-band
 * registration before logging in again.
 */
package com.belnelia.nmagent.proxy.xmpp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.belnelia.base.util.LogUtil;
import com.belnelia.base.util.PackageUtil;
import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.proxy.MsgListener;
import com.belnelia.tvliveremote.IAgentInterface;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.JaxmppCore;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XMPPException;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.modules.auth.AuthModule;
import tigase.jaxmpp.core.client.xmpp.modules.auth.SaslModule;
import tigase.jaxmpp.core.client.xmpp.modules.chat.MessageModule;
import tigase.jaxmpp.core.client.xmpp.modules.flexible_offline.FlexibleOfflineMessageRetrieval;
import tigase.jaxmpp.core.client.xmpp.modules.presence.PresenceModule;
import tigase.jaxmpp.core.client.xmpp.modules.registration.InBandRegistrationModule;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;
import tigase.jaxmpp.j2se.Jaxmpp;
import tigase.jaxmpp.j2se.Presence;
import tigase.jaxmpp.j2se.connection.ConnectionManager;

/**
 * <p/>
 * -- 登录xmpp服务器
 * <p/>
 * 添加了日志回调
 */
public class XMPPUtil {
    public static final String TAG = "XMPPUtil";
    /**
     * Shared by every static method and handler here; all state of this class is static, so there
     * is one connection per process.
     */
    static final Jaxmpp xmpp = new Jaxmpp();

    static {
        // Each logout queues a new login after reloginInterval, which is 300000 ms unless the
        // preference changes it.
        xmpp.getEventBus().addHandler(JaxmppCore.LoggedOutHandler.LoggedOutEvent.class, new JaxmppCore.LoggedOutHandler() {
            @Override
            public void onLoggedOut(SessionObject sessionObject) {
                LogUtil.d(TAG, " onLoggedOut ");
                login(reloginInterval);
            }
        });
        xmpp.getEventBus().addHandler(JaxmppCore.LoggedInHandler.LoggedInEvent.class, new JaxmppCore.LoggedInHandler() {
            @Override
            public void onLoggedIn(SessionObject sessionObject) {
                LogUtil.d(TAG, " onLoggedIn ");
                // MsgListener gets the client only once a session exists, so it can use it to send
                // replies.
                MsgListener.getInstance().setJaxmpp(xmpp);
                getOfflineMsg();
            }
        });
    }

    private static String username;
    private static String password;
    /**
     * Background thread whose looper runs keepalive pings, keeping that network write off the
     * caller's thread.
     */
    private static HandlerThread keepAliveThread = new HandlerThread("keepalive");
    private static Handler keepAliveHandler;
    private static XMPPUtil sInstance;
    /**
     * Main-looper handler that holds the pending loginRunnable; it is set in the later static
     * block, which runs during class init before any login can be called.
     */
    private static Handler mHandler;

    static {
        keepAliveThread.start();
        keepAliveHandler = new Handler(keepAliveThread.getLooper());
        sInstance = new XMPPUtil();
    }

    /**
     * Private: every method is static, and getInstance only returns the one object made at class
     * init.
     */
    private XMPPUtil() {
    }

    public static XMPPUtil getInstance() {
        return sInstance;
    }

    /**
     * Runs after each login: sends initial presence, then asks the server for its offline message
     * info. On success it asks the server to remove offline messages, passing null instead of a
     * list of message nodes. Errors and timeouts are only logged. A JaxmppException from sending
     * presence skips the whole step.
     */
    private static void getOfflineMsg() {
        PresenceModule presence = xmpp.getModulesManager().getModule(PresenceModule.class);
        try {
            presence.sendInitialPresence();
            final FlexibleOfflineMessageRetrieval retrieval = xmpp.getModule(FlexibleOfflineMessageRetrieval.class);
            // The module is registered on every login run, but the lookup can still return null,
            // so that case is logged and skipped.
            if (retrieval != null) {
                retrieval.getOfflineMessagesInfo(new AsyncCallback() {
                                                     @Override
                                                     public void onError(Stanza responseStanza, XMPPException.ErrorCondition error) throws JaxmppException {
                                                         LogUtil.d(TAG, "offline error");
                                                     }

                                                     @Override
                                                     public void onSuccess(Stanza responseStanza) throws JaxmppException {
                                                         LogUtil.d(TAG, "offline response:" + responseStanza.getAsString());
                                                         retrieval.removeOfflineMessages(null, new AsyncCallback() {
                                                             @Override
                                                             public void onError(Stanza responseStanza, XMPPException.ErrorCondition error) throws JaxmppException {
                                                                 LogUtil.d(TAG, "remvoe offline msg error");
                                                             }

                                                             @Override
                                                             public void onSuccess(Stanza responseStanza) throws JaxmppException {
                                                                 LogUtil.d(TAG, "remvoe offline msg success");
                                                             }

                                                             @Override
                                                             public void onTimeout() throws JaxmppException {

                                                             }
                                                         });
                                                     }

                                                     @Override
                                                     public void onTimeout() throws JaxmppException {
                                                         LogUtil.d(TAG, "offline timeout");
                                                     }
                                                 }
                );
            } else {
                LogUtil.d(TAG, "retrieval is null ");
            }
        } catch (JaxmppException e) {
            e.printStackTrace();
        }
    }

    /**
     * Guards the one-time handler registration inside the login thread; the modules are registered
     * on each run, the handlers are not.
     */
    private static boolean handlersAdded = false;
    private static int reloginInterval = 1000 * 60 * 5;
    /**
     * The interval is read on the main looper before the thread starts, so later relogins use it.
     * The thread applies the latest username and password, server, port and domain before logging
     * in.
     */
    private static Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The preference holds seconds: "300" gives 300 * 1000 = 300000 ms. A value that
                // is not a number throws, and the previous interval is kept.
                reloginInterval = Integer.parseInt(SPUtil.getString("xmpp_relogin_interval", "300")) * 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                new Thread() {
                    public void run() {
                        try {
                            LogUtil.d(TAG, " --KEYPATH-- xmpp login  " + " username : " + username + " serverHost : " + XMPPConfig.getXmppServerHost() + " serverPort : " + XMPPConfig.getXmppServerPort() + "; pro id : " + android.os.Process.myPid() + " reloginDelay : " + reloginInterval);
                            Presence.initialize(xmpp);
                            xmpp.getSessionObject().setProperty("COMPRESSION_DISABLED", Boolean.TRUE);
                            xmpp.getConnectionConfiguration().setServer(XMPPConfig.getXmppServerHost());
                            xmpp.getConnectionConfiguration().setPort(XMPPConfig.getXmppServerPort());
                            // The bare JID is the username, "@" and the configured domain:
                            // username "abc" with domain D gives "abc@D".
                            xmpp.getConnectionConfiguration().setUserJID(BareJID.bareJIDInstance(username + "@" + XMPPConfig.getXmppDomain()));
                            xmpp.getConnectionConfiguration().setUserPassword(password);
                            xmpp.getConnectionConfiguration().setDomain(XMPPConfig.getXmppDomain());
                            xmpp.getConnectionConfiguration().setDisableTLS(false);
                            // The resource part of the full JID is the app key, so the session is
                            // named after the app.
                            xmpp.getConnectionConfiguration().setResource(PackageUtil.getAppkey());
                            xmpp.getModulesManager().register(new MessageModule());
                            xmpp.getModulesManager().register(new FlexibleOfflineMessageRetrieval());
                            // The handlers stay on the event bus from one login to the next, so they are added once.
                            if (!handlersAdded) {
                                handlersAdded = true;
                                xmpp.getEventBus().addHandler(MessageModule.MessageReceivedHandler.MessageReceivedEvent.class, MsgListener.getInstance());

                                xmpp.getEventBus().addHandler(ConnectionManager.ConnectionClosedHandler.ConnectionClosedEvent.class, new ConnectionManager.ConnectionClosedHandler() {
                                    @Override
                                    public void onConnectionClosed(SessionObject sessionObject) {
                                        LogUtil.d(TAG, " onConnectionClosed ");
                                        // When the connection closes, the log callback is dropped,
                                        // so log lines stop going to the remote listener until
                                        // addLogCallback is called again.
                                        removeLogCallback();
                                    }
                                });
                                // On auth failure, try in-band registration and log in again once registered
                                xmpp.getEventBus().addHandler(
                                        AuthModule.AuthFailedHandler.AuthFailedEvent.class,
                                        new AuthModule.AuthFailedHandler() {
                                            @Override
                                            public void onAuthFailed(SessionObject sessionObject,
                                                                     SaslModule.SaslError error) throws JaxmppException {
                                                Log.w(TAG, " AuthFailedEvent() " + error);
                                                try {
                                                    final InBandRegistrationModule registrationModule = new InBandRegistrationModule();
                                                    registrationModule.setContext(xmpp.getContext());
                                                    // Registers the same username and password that
                                                    // failed; a null third argument sends no extra
                                                    // field. Only success leads to a new login, 3
                                                    // seconds later; errors and timeouts are logged.
                                                    registrationModule.register(username, password, null, new AsyncCallback() {
                                                        @Override
                                                        public void onError(Stanza responseStanza, XMPPException.ErrorCondition error) throws JaxmppException {
                                                            LogUtil.d(TAG, " -- register onError");
                                                        }

                                                        @Override
                                                        public void onSuccess(Stanza responseStanza) throws JaxmppException {
                                                            LogUtil.d(TAG, " -- register onSuccess");
                                                            login(3000);
                                                        }

                                                        @Override
                                                        public void onTimeout() throws JaxmppException {
                                                            LogUtil.d(TAG, " -- register onTimeout");
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                            }

                            // Any existing connection is closed before logging in again with the
                            // new configuration. The relogin that its logout schedules is dropped, as
                            // this login follows at once.
                            if (xmpp.isConnected()) {
                                xmpp.disconnect();
                                mHandler.removeCallbacks(loginRunnable);
                            }
                            xmpp.login();
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.getMessage());
                            // Clearing loginTime lets the next public login call through without
                            // waiting out the one-minute window.
                            loginTime = 0;
                        }
                    }
                }.start();
            } catch (Exception e) {
                LogUtil.e(TAG, e.getMessage());
                // Runs only if the thread cannot be created or started; a retry is queued after
                // reloginInterval.
                login(reloginInterval);
            }
        }
    };
    /**
     * Time in ms of the last accepted public login call; 0 means no call is counted.
     */
    private static long loginTime = 0;

    /**
     * Removing first keeps at most one loginRunnable pending, so the last delay asked for wins.
     */
    private static void login(long reloginDelay) {
        mHandler.removeCallbacks(loginRunnable);
        mHandler.postDelayed(loginRunnable, reloginDelay);
    }


    static {
        mHandler = new Handler(Looper.getMainLooper());
    }

    private static boolean needLogin = false;

    /**
     * A call within 60000 ms of the last accepted one is dropped: after one at t = 0, a call at t
     * = 30000 returns, while one at t = 61000 goes on. The credentials are stored before deciding,
     * so a keepalive call also updates what the next login uses.
     */
    public static void login(final String u, final String p, final boolean isfource) {
        if (System.currentTimeMillis() - loginTime < 60 * 1000) {
            LogUtil.d(TAG, "xmpp has already login " + (System.currentTimeMillis() - loginTime) + "ms later. return ");
            return;
        }
        loginTime = System.currentTimeMillis();
        username = u;
        password = p;
        if (!isfource && !needLogin && xmpp.isConnected()) {
            try {
                LogUtil.d(TAG, "xmpp has already connected" + Thread.currentThread().getName());
                // The ping is posted to the keepalive thread, and the method returns without
                // queueing a login.
                keepAliveHandler.post(new Runnable() {
                    public void run() {
                        try {
                            LogUtil.d(TAG, "xmpp has already connected++" + Thread.currentThread().getName());
                            xmpp.keepalive();
                        } catch (JaxmppException e) {
                            e.printStackTrace();
                        }
                    }
                });
                return;
            } catch (Exception e) {
                // If posting the keepalive throws, control falls through to a full login.
                e.printStackTrace();
            }
        }
        // A fresh login is queued 3 seconds out, replacing any pending one, such as one queued by
        // a logout.
        login(3000);
        needLogin = false;
    }

    /**
     * Registers a remote log listener with LogUtil; any exception is logged rather than passed on
     * to the caller.
     */
    public static void addLogCallback(IAgentInterface logCallback) {
        try {
            LogUtil.addLogCallback(logCallback);
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }


    public static void addXMPPCallback(IAgentInterface callback) {

    }

    /**
     * Called when the connection closes, and also callable directly; any failure is only logged.
     */
    public static void removeLogCallback() {
        try {
            LogUtil.removeLogCallback();
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }
}
