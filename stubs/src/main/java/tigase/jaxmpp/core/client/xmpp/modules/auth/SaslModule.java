// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.modules.auth.SaslModule): holds the SASL failure
// reasons that an auth failure carries.
package tigase.jaxmpp.core.client.xmpp.modules.auth;

public class SaslModule {

    public enum SaslError {
        aborted, incorrect_encoding, invalid_authzid, invalid_mechanism, mechanism_too_weak, not_authorized,
        temporary_auth_failure
    }
}
