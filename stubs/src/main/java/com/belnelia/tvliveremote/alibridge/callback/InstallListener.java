package com.belnelia.tvliveremote.alibridge.callback;

/**
 * Stand-in for the Ali (YunOS) app-store install bridge's result callback: installStatus 2 means
 * installed, any other value failed.
 */
public interface InstallListener {
    void response(String packageName, int installStatus);
}
