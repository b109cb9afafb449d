package com.belnelia.nmagent.intf;

import java.util.Map;

/**
 * Answer to the box info report: the config the network management server sends back (keys in
 * {@link com.belnelia.nmagent.bean.ConfigInfo}), or the failure.
 */
public interface ConfigInfoCallback {

    void onConfig(Map<String, String> configInfo);

    void onError(Exception e);
}
