package com.belnelia.nmagent.proxy;

import android.text.TextUtils;

import com.belnelia.nmagent.proxy.xmpp.XMPPConfig;
import com.belnelia.nmagent.util.DeviceUtil;
import com.belnelia.tvliveremote.utils.LogUtil;

import tigase.jaxmpp.core.client.BareJID;

/**
 * The agent's side towards other apps on the box: their events go out over XMPP.
 */
public class AgentProxy {

    private static final String TAG = "AgentProxy";

    public static final String MSG_GAME_EVENT = "gameEvent";

    private static final AgentProxy sInstance = new AgentProxy();

    private AgentProxy() {
    }

    public static AgentProxy getInstance() {
        return sInstance;
    }

    /**
     * A game on the box reports its user: the user's XMPP account gets "gameEvent &lt;box serial&gt;".
     */
    public void onGameEvent(String userName) {
        if (TextUtils.isEmpty(userName)) {
            LogUtil.e(TAG, "game event without user");
            return;
        }
        BareJID to = BareJID.bareJIDInstance(userName.contains("@") ? userName
                : userName + "@" + XMPPConfig.getXmppDomain());
        if (!MsgListener.getInstance().send(to, MSG_GAME_EVENT + " " + DeviceUtil.getSerialNumber())) {
            LogUtil.e(TAG, "game event of " + userName + " not sent: xmpp not logged in");
        }
    }
}
