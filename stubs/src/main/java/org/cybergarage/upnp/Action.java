// Stand-in for CyberLink UPnP's Action (org.cybergarage.upnp): one control request of a service,
// with the arguments its SCPD names, the in-values of the request and the out-values the
// listener sets, and the UPnP status of the answer.
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

public class Action {

    private final String name;
    private final List<Argument> arguments = new ArrayList<Argument>();
    private int statusCode = 0;

    public Action(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Argument> getArgumentList() {
        return arguments;
    }

    public void addArgument(Argument argument) {
        arguments.add(argument);
    }

    /** The argument of that name, null when the SCPD names none. */
    public Argument getArgument(String name) {
        for (Argument argument : arguments) {
            if (argument.getName().equals(name)) {
                return argument;
            }
        }
        return null;
    }

    /** The argument's value, "" when there is no such argument. */
    public String getArgumentValue(String name) {
        Argument argument = getArgument(name);
        return argument == null ? "" : argument.getValue();
    }

    /** The argument's value as an integer, 0 when it is missing or not a number. */
    public int getArgumentIntegerValue(String name) {
        try {
            return Integer.parseInt(getArgumentValue(name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setArgumentValue(String name, String value) {
        Argument argument = getArgument(name);
        if (argument != null) {
            argument.setValue(value);
        }
    }

    public void setArgumentValue(String name, int value) {
        setArgumentValue(name, Integer.toString(value));
    }

    /** A UPnP error code (401, 501, 710 ...) the answer carries; 0 while none is set. */
    public void setStatus(int code) {
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The standard description of a UPnP error code. */
    public static String statusDescription(int code) {
        switch (code) {
            case 401: return "Invalid Action";
            case 402: return "Invalid Args";
            case 501: return "Action Failed";
            case 701: return "Transition not available";
            case 706: return "Invalid connection reference";
            case 710: return "Seek mode not supported";
            case 711: return "Illegal seek target";
            default: return "Error " + code;
        }
    }

    /** Writes the action and its arguments to the standard output. */
    public void print() {
        System.out.println("Action : " + name + (statusCode != 0 ? " (status " + statusCode + ")" : ""));
        for (Argument argument : arguments) {
            System.out.println(" [" + argument.getDirection() + "] " + argument.getName() + " = " + argument.getValue());
        }
    }
}
