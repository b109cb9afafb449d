package com.belnelia.tvliveremote.pages.portal.model;

/**
 * One episode of a program: its number, air time (yyyy-MM-dd HH:mm:ss), name and channel.
 */
public class SubProgram {

    private String seqNum;
    private String beginTime;
    private String endTime;
    private String eventName;
    private String channelCode;

    public String getSeqNum() {
        return seqNum;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getEventName() {
        return eventName;
    }

    /**
     * The live channel id, a number.
     */
    public String getChannelCode() {
        return channelCode;
    }
}
