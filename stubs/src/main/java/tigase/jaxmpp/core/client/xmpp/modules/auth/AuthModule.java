// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.modules.auth.AuthModule): the auth-failure event that
// the client fires when the server refuses its account or password (the login itself is done by Jaxmpp).
package tigase.jaxmpp.core.client.xmpp.modules.auth;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventHandler;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public class AuthModule {

    public interface AuthFailedHandler extends EventHandler {

        void onAuthFailed(SessionObject sessionObject, SaslModule.SaslError error) throws JaxmppException;

        class AuthFailedEvent extends Event<AuthFailedHandler> {

            private final SaslModule.SaslError error;

            public AuthFailedEvent(SessionObject sessionObject, SaslModule.SaslError error) {
                super(sessionObject);
                this.error = error;
            }

            @Override
            protected void dispatch(AuthFailedHandler handler) throws JaxmppException {
                handler.onAuthFailed(sessionObject, error);
            }
        }
    }
}
