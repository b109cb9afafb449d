// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.eventbus.EventBus): handlers by event class. A handler
// added twice for one class is kept twice, as the library does; each fired event goes to the handlers of its
// class in the order they were added, on the firing thread.
package tigase.jaxmpp.core.client.eventbus;

import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    private final Map<Class<?>, CopyOnWriteArrayList<EventHandler>> handlers = new ConcurrentHashMap<>();

    public <H extends EventHandler> void addHandler(Class<? extends Event<H>> type, H handler) {
        CopyOnWriteArrayList<EventHandler> list = handlers.get(type);
        if (list == null) {
            synchronized (handlers) {
                list = handlers.get(type);
                if (list == null) {
                    list = new CopyOnWriteArrayList<>();
                    handlers.put(type, list);
                }
            }
        }
        list.add(handler);
    }

    public void remove(EventHandler handler) {
        for (List<EventHandler> list : handlers.values()) {
            list.remove(handler);
        }
    }

    /** Hands the event to each handler of its class; a handler's exception is logged and the rest still run. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void fire(Event event) {
        List<EventHandler> list = handlers.get(event.getClass());
        if (list == null) {
            return;
        }
        for (EventHandler handler : list) {
            try {
                event.dispatch(handler);
            } catch (Exception e) {
                Log.w("jaxmpp", "handler of " + event.getClass().getSimpleName() + " failed: " + e);
            }
        }
    }
}
