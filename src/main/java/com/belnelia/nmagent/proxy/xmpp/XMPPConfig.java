package com.belnelia.nmagent.proxy.xmpp;

import com.belnelia.base.util.SPUtil;
import com.belnelia.nmagent.util.DeviceUtil;

/**
 * Where and as whom the box logs in to XMPP. The server config writes "xmpp_url" ("host:port") and
 * "xmpp_domain" into the preferences. The account is the box serial, with the serial as password.
 */
public class XMPPConfig {

    public static final int DEFAULT_PORT = 5222;

    public static String getXmppServerHost() {
        String url = SPUtil.getString("xmpp_url", "");
        int colon = url.lastIndexOf(':');
        return colon < 0 ? url : url.substring(0, colon);
    }

    /** The port of "xmpp_url", or 5222 when it names none. */
    public static int getXmppServerPort() {
        String url = SPUtil.getString("xmpp_url", "");
        int colon = url.lastIndexOf(':');
        if (colon < 0) {
            return DEFAULT_PORT;
        }
        try {
            return Integer.parseInt(url.substring(colon + 1).trim());
        } catch (NumberFormatException e) {
            return DEFAULT_PORT;
        }
    }

    public static String getXmppDomain() {
        return SPUtil.getString("xmpp_domain", "");
    }

    public static String getUsername() {
        return DeviceUtil.getSerialNumber();
    }

    public static String getPassword() {
        return DeviceUtil.getSerialNumber();
    }
}
