// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.stanzas.Message): a chat message stanza.
package tigase.jaxmpp.core.client.xmpp.stanzas;

import tigase.jaxmpp.core.client.BareJID;

public class Message extends Stanza {

    public Message() {
        super("message");
    }

    public String getBody() {
        return getAttribute("body");
    }

    public void setBody(String body) {
        setAttribute("body", body);
    }

    /** The sender, or null when the stanza names none. */
    public BareJID getFrom() {
        String from = getAttribute("from");
        return from == null ? null : BareJID.bareJIDInstance(from);
    }

    public BareJID getTo() {
        String to = getAttribute("to");
        return to == null ? null : BareJID.bareJIDInstance(to);
    }

    public void setTo(BareJID to) {
        setAttribute("to", to.toString());
    }
}
