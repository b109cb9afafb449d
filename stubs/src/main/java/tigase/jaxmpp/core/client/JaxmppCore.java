// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.JaxmppCore): what every client has (event bus, session,
// modules) and its login and logout events.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventBus;
import tigase.jaxmpp.core.client.eventbus.EventHandler;

public abstract class JaxmppCore {

    public interface LoggedInHandler extends EventHandler {

        void onLoggedIn(SessionObject sessionObject);

        class LoggedInEvent extends Event<LoggedInHandler> {

            public LoggedInEvent(SessionObject sessionObject) {
                super(sessionObject);
            }

            @Override
            protected void dispatch(LoggedInHandler handler) {
                handler.onLoggedIn(sessionObject);
            }
        }
    }

    /** Fired when a logged-in session ends without the client asking for it (server logout, lost stream). */
    public interface LoggedOutHandler extends EventHandler {

        void onLoggedOut(SessionObject sessionObject);

        class LoggedOutEvent extends Event<LoggedOutHandler> {

            public LoggedOutEvent(SessionObject sessionObject) {
                super(sessionObject);
            }

            @Override
            protected void dispatch(LoggedOutHandler handler) {
                handler.onLoggedOut(sessionObject);
            }
        }
    }

    protected final EventBus eventBus = new EventBus();
    protected final SessionObject sessionObject = new SessionObject();
    private final Context context = new Context() {
        @Override
        public EventBus getEventBus() {
            return eventBus;
        }

        @Override
        public SessionObject getSessionObject() {
            return sessionObject;
        }

        @Override
        public PacketWriter getWriter() {
            return JaxmppCore.this.getWriter();
        }
    };
    protected final XmppModulesManager modulesManager = new XmppModulesManager(context);

    public EventBus getEventBus() {
        return eventBus;
    }

    public SessionObject getSessionObject() {
        return sessionObject;
    }

    public XmppModulesManager getModulesManager() {
        return modulesManager;
    }

    public <T extends XmppModule> T getModule(Class<T> type) {
        return modulesManager.getModule(type);
    }

    /** The context handed to modules: this client's bus, session and writer. */
    public Context getContext() {
        return context;
    }

    /** Sends stanzas on this client's stream. */
    protected abstract PacketWriter getWriter();
}
