// Stand-in for Tigase jaxmpp (tigase.jaxmpp.j2se.connection.ConnectionManager): the event fired when the client's
// stream closes, whoever closed it.
package tigase.jaxmpp.j2se.connection;

import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventHandler;

public interface ConnectionManager {

    interface ConnectionClosedHandler extends EventHandler {

        void onConnectionClosed(SessionObject sessionObject);

        class ConnectionClosedEvent extends Event<ConnectionClosedHandler> {

            public ConnectionClosedEvent(SessionObject sessionObject) {
                super(sessionObject);
            }

            @Override
            protected void dispatch(ConnectionClosedHandler handler) {
                handler.onConnectionClosed(sessionObject);
            }
        }
    }
}
