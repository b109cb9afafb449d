// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.SessionObject): the properties of one client session.
package tigase.jaxmpp.core.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionObject {

    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public void setProperty(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }
}
