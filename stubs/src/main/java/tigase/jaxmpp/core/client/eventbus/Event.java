// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.eventbus.Event): one event, handed to the handlers
// registered for its class.
package tigase.jaxmpp.core.client.eventbus;

import tigase.jaxmpp.core.client.SessionObject;

public abstract class Event<H extends EventHandler> {

    protected final SessionObject sessionObject;

    protected Event(SessionObject sessionObject) {
        this.sessionObject = sessionObject;
    }

    protected abstract void dispatch(H handler) throws Exception;
}
