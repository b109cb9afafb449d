// Stand-in for CyberLink UPnP's ActionListener (org.cybergarage.upnp.control): receives each SOAP
// control request of a service as an Action.
package org.cybergarage.upnp.control;

import org.cybergarage.upnp.Action;

public interface ActionListener {

    /**
     * Fills the action's out-arguments and returns true, or returns false (with a status set
     * through Action.setStatus) to answer with a UPnP error.
     */
    boolean actionControlReceived(Action action);
}
