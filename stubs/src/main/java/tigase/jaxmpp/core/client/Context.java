// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.Context): what a module needs of its client.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.EventBus;

public interface Context {

    EventBus getEventBus();

    SessionObject getSessionObject();

    PacketWriter getWriter();
}
