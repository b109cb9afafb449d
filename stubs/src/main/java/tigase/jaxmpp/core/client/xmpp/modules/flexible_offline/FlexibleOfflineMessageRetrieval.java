// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.modules.flexible_offline.FlexibleOfflineMessageRetrieval):
// asks the server about the messages it keeps offline for this account and removes them.
package tigase.jaxmpp.core.client.xmpp.modules.flexible_offline;

import android.text.TextUtils;

import java.util.List;

import tigase.jaxmpp.core.client.AsyncCallback;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class FlexibleOfflineMessageRetrieval extends XmppModule {

    /** The answer names the kept messages: attributes "count" and "nodes" (comma-separated node ids). */
    public void getOfflineMessagesInfo(AsyncCallback callback) throws JaxmppException {
        writer().write(new Stanza("offline-info"), callback);
    }

    /** Removes the kept messages with the given node ids, or all of them when nodes is null. */
    public void removeOfflineMessages(List<String> nodes, AsyncCallback callback) throws JaxmppException {
        Stanza request = new Stanza("offline-remove");
        if (nodes != null) {
            request.setAttribute("nodes", TextUtils.join(",", nodes));
        }
        writer().write(request, callback);
    }
}
