// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.exceptions.JaxmppException): the client's checked error.
package tigase.jaxmpp.core.client.exceptions;

public class JaxmppException extends Exception {

    public JaxmppException(String message) {
        super(message);
    }

    public JaxmppException(String message, Throwable cause) {
        super(message, cause);
    }
}
