package com.belnelia.nmagent.util;

import com.belnelia.base.util.SPUtil;

/**
 * Server endpoints of the agent, as the server config wrote them into the preferences, and a plain wait.
 */
public class CommUtil {

    /** User management server (link code, device log reports). */
    public static String getUMSEndPoint() {
        return SPUtil.getString("ums_url", "");
    }

    /** FUC server (XMPP login status). */
    public static String getFUCEndPoint() {
        return SPUtil.getString("fuc_url", "");
    }

    /** Network management server (box info, heartbeat, lag, log and alarm reports). */
    public static String getYNMEndPoint() {
        return SPUtil.getString("ynm_url", "");
    }

    /** MES server (statistics events). */
    public static String getMESEndPoint() {
        return SPUtil.getString("mes_url", "");
    }

    /** Sleeps the calling thread; an interrupt only ends the wait early. */
    public static void waitFor(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
