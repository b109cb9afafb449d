package com.belnelia.nmagent.proxy;

import android.text.TextUtils;

import com.belnelia.base.util.LogUtil;
import com.belnelia.nmagent.AgentService;
import com.belnelia.nmagent.proxy.xmpp.XMPPUtil;
import com.belnelia.tvliveremote.IAgentInterface;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.modules.chat.MessageModule;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;
import tigase.jaxmpp.j2se.Jaxmpp;

/**
 * Handles the commands that reach the box over XMPP. The body of a message is a command word and its
 * argument:
 * <ul>
 * <li>"uploadLog": the current log goes to the network management server.</li>
 * <li>"reportLog &lt;code&gt;": the current log goes to the user management server under the code.</li>
 * <li>"logOn": every log line from now on is sent back to the sender; "logOff" stops it.</li>
 * </ul>
 */
public class MsgListener implements MessageModule.MessageReceivedHandler {

    private static final String TAG = "MsgListener";

    public static final String CMD_UPLOAD_LOG = "uploadLog";
    public static final String CMD_REPORT_LOG = "reportLog";
    public static final String CMD_LOG_ON = "logOn";
    public static final String CMD_LOG_OFF = "logOff";

    private static final MsgListener sInstance = new MsgListener();

    private volatile Jaxmpp mJaxmpp;
    private final Executor mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "xmpp-send");
            thread.setDaemon(true);
            return thread;
        }
    });

    private MsgListener() {
    }

    public static MsgListener getInstance() {
        return sInstance;
    }

    /** The logged-in client that replies and forwarded log lines are sent with. */
    public void setJaxmpp(Jaxmpp jaxmpp) {
        mJaxmpp = jaxmpp;
    }

    @Override
    public void onMessageReceived(SessionObject sessionObject, Message stanza) {
        String body = stanza.getBody();
        BareJID from = stanza.getFrom();
        LogUtil.d(TAG, "message from " + from + " : " + body);
        if (TextUtils.isEmpty(body)) {
            return;
        }
        String[] words = body.trim().split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        if (CMD_UPLOAD_LOG.equals(words[0])) {
            AgentService.uploadLog();
        } else if (CMD_REPORT_LOG.equals(words[0])) {
            AgentService.reportLog(arg);
        } else if (CMD_LOG_ON.equals(words[0]) && from != null) {
            XMPPUtil.addLogCallback(new LogForwarder(from));
        } else if (CMD_LOG_OFF.equals(words[0])) {
            XMPPUtil.removeLogCallback();
        } else {
            LogUtil.w(TAG, "unknown command : " + words[0]);
        }
    }

    /**
     * Sends a chat message over the logged-in client, on the sending thread (callers may be on the
     * main thread); false when the client is not logged in.
     */
    public boolean send(final BareJID to, final String body) {
        final Jaxmpp jaxmpp = mJaxmpp;
        if (jaxmpp == null || !jaxmpp.isConnected()) {
            return false;
        }
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    jaxmpp.getModule(MessageModule.class).sendMessage(to, body);
                } catch (JaxmppException e) {
                    // The stream closed meanwhile; the client reports that itself.
                }
            }
        });
        return true;
    }

    /**
     * Log callback that sends each line to one address. It logs nothing itself, so that a line does
     * not make another.
     */
    private class LogForwarder extends IAgentInterface.Stub {
        private final BareJID mTo;

        LogForwarder(BareJID to) {
            mTo = to;
        }

        @Override
        public void onLog(String tag, String msg) {
            send(mTo, tag + " : " + msg);
        }
    }
}
