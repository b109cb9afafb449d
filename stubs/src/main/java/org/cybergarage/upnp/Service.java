// Stand-in for CyberLink UPnP's Service (org.cybergarage.upnp): one service of a Device with its
// URLs, its SCPD (service description) and the actions read from it.
package org.cybergarage.upnp;

import org.cybergarage.upnp.control.ActionListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

public class Service {

    private String serviceType = "";
    private String serviceID = "";
    private String scpdURL = "";
    private String controlURL = "";
    private String eventSubURL = "";
    private String scpd = "";
    private final List<Action> actions = new ArrayList<Action>();
    private ActionListener actionListener;

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceID() {
        return serviceID;
    }

    public void setServiceID(String serviceID) {
        this.serviceID = serviceID;
    }

    public String getSCPDURL() {
        return scpdURL;
    }

    public void setSCPDURL(String url) {
        this.scpdURL = url;
    }

    public String getControlURL() {
        return controlURL;
    }

    public void setControlURL(String url) {
        this.controlURL = url;
    }

    public String getEventSubURL() {
        return eventSubURL;
    }

    public void setEventSubURL(String url) {
        this.eventSubURL = url;
    }

    public String getSCPD() {
        return scpd;
    }

    /**
     * Takes the SCPD XML and reads its actions and their arguments. Returns false when it is not
     * a readable SCPD.
     */
    public boolean loadSCPD(String scpdXml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(scpdXml.getBytes("UTF-8")));
            List<Action> read = new ArrayList<Action>();
            NodeList actionNodes = doc.getElementsByTagName("action");
            for (int i = 0; i < actionNodes.getLength(); i++) {
                Element actionEl = (Element) actionNodes.item(i);
                Action action = new Action(childText(actionEl, "name"));
                NodeList argNodes = actionEl.getElementsByTagName("argument");
                for (int j = 0; j < argNodes.getLength(); j++) {
                    Element argEl = (Element) argNodes.item(j);
                    action.addArgument(new Argument(childText(argEl, "name"),
                            childText(argEl, "direction"), childText(argEl, "relatedStateVariable")));
                }
                read.add(action);
            }
            actions.clear();
            actions.addAll(read);
            scpd = scpdXml;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static String childText(Element parent, String tag) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    /** A new Action of that name with empty arguments, null when the SCPD has no such action. */
    public Action getAction(String name) {
        for (Action proto : actions) {
            if (proto.getName().equals(name)) {
                Action action = new Action(name);
                for (Argument arg : proto.getArgumentList()) {
                    action.addArgument(new Argument(arg.getName(), arg.getDirection(),
                            arg.getRelatedStateVariableName()));
                }
                return action;
            }
        }
        return null;
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }

    public ActionListener getActionListener() {
        return actionListener;
    }
}
