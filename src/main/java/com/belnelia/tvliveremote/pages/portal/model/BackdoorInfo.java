package com.belnelia.tvliveremote.pages.portal.model;

/**
 * One line of the maintenance screen: a name and its value.
 */
public class BackdoorInfo {

    private String name;
    private String value;

    public BackdoorInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
