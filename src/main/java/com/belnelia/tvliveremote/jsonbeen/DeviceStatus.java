/*
 * Holds a channel id string and one flag, each only stored and returned by its accessors.
 */
package com.belnelia.tvliveremote.jsonbeen;

public class DeviceStatus {

    private String channelId ;
    /**
     * Reads false until it is set.
     */
    private boolean acessInput ;

    public String getChannelId() {
        return channelId;
    }

    public boolean isAcessInput() {
        return acessInput;
    }

    public void setAcessInput(boolean acessInput) {
        this.acessInput = acessInput;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
