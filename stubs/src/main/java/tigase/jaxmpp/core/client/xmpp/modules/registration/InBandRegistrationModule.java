// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.modules.registration.InBandRegistrationModule):
// creates an account on the server over a connected (not yet authenticated) stream.
package tigase.jaxmpp.core.client.xmpp.modules.registration;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class InBandRegistrationModule extends XmppModule {

    /** The answer is a result, or the error "conflict" when the account exists. */
    public void register(String username, String password, String email, AsyncCallback callback) throws JaxmppException {
        Stanza request = new Stanza("register")
                .setAttribute("username", username)
                .setAttribute("password", password)
                .setAttribute("email", email);
        writer().write(request, callback);
    }
}
