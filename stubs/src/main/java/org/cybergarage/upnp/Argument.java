// Stand-in for CyberLink UPnP's Argument (org.cybergarage.upnp): one in- or out-argument of an
// Action, named in the service's SCPD.
package org.cybergarage.upnp;

public class Argument {

    public static final String IN = "in";
    public static final String OUT = "out";

    private final String name;
    private final String direction;
    private final String relatedStateVariable;
    private String value = "";

    public Argument(String name, String direction, String relatedStateVariable) {
        this.name = name;
        this.direction = direction;
        this.relatedStateVariable = relatedStateVariable;
    }

    public String getName() {
        return name;
    }

    public String getDirection() {
        return direction;
    }

    public boolean isOutDirection() {
        return OUT.equals(direction);
    }

    public String getRelatedStateVariableName() {
        return relatedStateVariable;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    public void setValue(int value) {
        setValue(Integer.toString(value));
    }
}
