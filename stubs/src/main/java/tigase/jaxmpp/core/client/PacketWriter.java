// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.PacketWriter): sends stanzas on the connection.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public interface PacketWriter {

    /** Sends a stanza that expects no answer. */
    void write(Stanza stanza) throws JaxmppException;

    /** Sends a request; the callback gets its result, its error or a timeout. */
    void write(Stanza stanza, AsyncCallback callback) throws JaxmppException;
}
