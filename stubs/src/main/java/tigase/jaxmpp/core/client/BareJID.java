// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.BareJID): an address "local@domain" without resource.
package tigase.jaxmpp.core.client;

public class BareJID {

    private final String localpart;
    private final String domain;

    private BareJID(String localpart, String domain) {
        this.localpart = localpart;
        this.domain = domain;
    }

    /** Parses "local@domain" or "local@domain/resource" (the resource is dropped) or a bare "domain". */
    public static BareJID bareJIDInstance(String jid) {
        String s = jid;
        int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        int at = s.indexOf('@');
        if (at < 0) {
            return new BareJID(null, s);
        }
        return new BareJID(s.substring(0, at), s.substring(at + 1));
    }

    public String getLocalpart() {
        return localpart;
    }

    public String getDomain() {
        return domain;
    }

    @Override
    public String toString() {
        return localpart == null ? domain : localpart + "@" + domain;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BareJID && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
