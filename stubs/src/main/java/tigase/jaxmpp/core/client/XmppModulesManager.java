// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.XmppModulesManager): the modules of one client, one per
// class (registering a module again replaces the earlier one).
package tigase.jaxmpp.core.client;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XmppModulesManager {

    private final Context context;
    private final Map<Class<?>, XmppModule> modules = new LinkedHashMap<>();

    public XmppModulesManager(Context context) {
        this.context = context;
    }

    public synchronized <T extends XmppModule> T register(T module) {
        module.setContext(context);
        modules.put(module.getClass(), module);
        return module;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T extends XmppModule> T getModule(Class<T> type) {
        return (T) modules.get(type);
    }

    public synchronized List<XmppModule> getModules() {
        return new ArrayList<>(modules.values());
    }
}
