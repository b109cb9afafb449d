package com.belnelia.tvliveremote;

// Callback that the agent hands to the XMPP side: each log line goes to it.
interface IAgentInterface {
    void onLog(String tag, String msg);
}
