// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.XMPPException): an XMPP error and its conditions.
package tigase.jaxmpp.core.client;

import tigase.jaxmpp.core.client.exceptions.JaxmppException;

public class XMPPException extends JaxmppException {

    /** Error conditions; on the wire they are written with '-' for '_' (e.g. "not-authorized"). */
    public enum ErrorCondition {
        bad_request, conflict, item_not_found, not_authorized, not_allowed, service_unavailable,
        internal_server_error, undefined_condition;

        /** The condition named on the wire, or undefined_condition for an unknown name. */
        public static ErrorCondition fromWire(String name) {
            if (name != null) {
                for (ErrorCondition condition : values()) {
                    if (condition.name().equals(name.replace('-', '_'))) {
                        return condition;
                    }
                }
            }
            return undefined_condition;
        }
    }

    private final ErrorCondition condition;

    public XMPPException(ErrorCondition condition) {
        super(String.valueOf(condition));
        this.condition = condition;
    }

    public ErrorCondition getCondition() {
        return condition;
    }
}
