// Stand-in for Tigase jaxmpp (tigase.jaxmpp.j2se.ConnectionConfiguration): where and as whom the client logs in.
package tigase.jaxmpp.j2se;

import tigase.jaxmpp.core.client.BareJID;

public class ConnectionConfiguration {

    private String server;
    private int port = 5222;
    private BareJID userJID;
    private String userPassword;
    private String domain;
    private String resource;
    private boolean disableTLS;

    public void setServer(String server) {
        this.server = server;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setUserJID(BareJID userJID) {
        this.userJID = userJID;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    /** Kept for the callers; the stand-in's stream is plain TCP either way. */
    public void setDisableTLS(boolean disableTLS) {
        this.disableTLS = disableTLS;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public BareJID getUserJID() {
        return userJID;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getDomain() {
        return domain;
    }

    public String getResource() {
        return resource;
    }

    public boolean isDisableTLS() {
        return disableTLS;
    }
}
