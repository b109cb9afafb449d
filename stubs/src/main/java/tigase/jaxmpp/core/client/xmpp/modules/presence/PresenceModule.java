// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.modules.presence.PresenceModule): sends the initial
// presence, after which the server delivers the messages it kept offline.
package tigase.jaxmpp.core.client.xmpp.modules.presence;

import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class PresenceModule extends XmppModule {

    public void sendInitialPresence() throws JaxmppException {
        writer().write(new Stanza("presence"));
    }
}
