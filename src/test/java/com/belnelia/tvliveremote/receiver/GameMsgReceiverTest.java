/*
 * Checks that a broadcast aimed at GameMsgReceiver produces an XMPP message to the named player.
 * The test points the agent at the backend's servers and registers the box's account on the stub
 * XMPP server. It logs in and waits until that account is online, then sends the explicit
 * broadcast with a userName extra. Finally it waits for "gameEvent" followed by the box's user
 * name among that player's messages.
 */
package com.belnelia.tvliveremote.receiver;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.belnelia.nmagent.AgentTestSupport;
import com.belnelia.nmagent.proxy.xmpp.XMPPConfig;
import com.belnelia.nmagent.proxy.xmpp.XMPPUtil;
import com.belnelia.stub.XmppStubServer;
import com.belnelia.tvliveremote.BackendTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import static com.belnelia.nmagent.AgentTestSupport.waitUntil;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = BackendTestApp.class)
public class GameMsgReceiverTest {

    @Test
    public void gameEventGoesToThePlayersXmppAccount() throws Exception {
        AgentTestSupport.pointAtBackend();
        final XmppStubServer xmpp = AgentTestSupport.servers().xmpp;
        final String user = XMPPConfig.getUsername();
        xmpp.addAccount(user, XMPPConfig.getPassword());
        XMPPUtil.login(user, XMPPConfig.getPassword(), false);
        // The broadcast is sent only after the box's own account is online on the stub server.
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return xmpp.isOnline(user);
            }
        }, 500, 5000));

        Application app = RuntimeEnvironment.getApplication();
        // Setting the component makes this an explicit broadcast delivered to GameMsgReceiver
        // alone.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, GameMsgReceiver.class))
                .putExtra("userName", "player1"));
        assertTrue(waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The message body must name the box's own account as well as the event.
                return xmpp.messagesTo("player1").contains("gameEvent " + user);
            }
        }, 100, 1000));
    }
}
