// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.eventbus.EventHandler): marker of event handlers.
package tigase.jaxmpp.core.client.eventbus;

public interface EventHandler {
}
