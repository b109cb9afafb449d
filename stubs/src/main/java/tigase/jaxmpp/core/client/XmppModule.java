// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.XmppModule): a client module; it gets the client's
// context when registered and may take the stanzas the server pushes.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public abstract class XmppModule {

    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    /** Handles a stanza the server pushed; true when this module took it. */
    public boolean process(Stanza stanza) throws JaxmppException {
        return false;
    }

    protected PacketWriter writer() throws JaxmppException {
        if (context == null) {
            throw new JaxmppException("module has no context");
        }
        return context.getWriter();
    }
}
