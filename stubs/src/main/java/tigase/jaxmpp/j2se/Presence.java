// Stand-in for Tigase jaxmpp (tigase.jaxmpp.j2se.Presence): sets a client up for presence (its PresenceModule).
package tigase.jaxmpp.j2se;

import tigase.jaxmpp.core.client.xmpp.modules.presence.PresenceModule;

public class Presence {

    public static void initialize(Jaxmpp jaxmpp) {
        if (jaxmpp.getModule(PresenceModule.class) == null) {
            jaxmpp.getModulesManager().register(new PresenceModule());
        }
    }
}
