package com.belnelia.nmagent;

import com.belnelia.nmagent.bean.nms.request.LagInfo;

/**
 * The agent's entry for the newer player: its lag reports go the same way as the older ones.
 */
public class AssistService {

    public static void reportLaginfo(LagInfo info) {
        AgentService.report(info);
    }
}
