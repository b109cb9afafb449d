package com.belnelia.tvliveremote.pages.event;

/**
 * EventBus event telling which kind of cast screen is now in front. A player closes when an
 * image screen opens, so video and image casts do not stack.
 */
public class DlnaEvent {

    public enum DlnaType {
        TYPE_VIDEO,
        TYPE_IMAGE
    }

    public final DlnaType type;

    public DlnaEvent(DlnaType type) {
        this.type = type;
    }
}
