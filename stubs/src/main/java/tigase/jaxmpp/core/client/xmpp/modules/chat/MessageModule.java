// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.modules.chat.MessageModule): fires an event for each
// message the server pushes and sends messages.
package tigase.jaxmpp.core.client.xmpp.modules.chat;

import tigase.jaxmpp.core.client.BareJID;
import tigase.jaxmpp.core.client.SessionObject;
import tigase.jaxmpp.core.client.XmppModule;
import tigase.jaxmpp.core.client.eventbus.Event;
import tigase.jaxmpp.core.client.eventbus.EventHandler;
import tigase.jaxmpp.core.client.exceptions.JaxmppException;
import tigase.jaxmpp.core.client.xmpp.stanzas.Message;
import tigase.jaxmpp.core.client.xmpp.stanzas.Stanza;

public class MessageModule extends XmppModule {

    public interface MessageReceivedHandler extends EventHandler {

        void onMessageReceived(SessionObject sessionObject, Message stanza);

        class MessageReceivedEvent extends Event<MessageReceivedHandler> {

            private final Message message;

            public MessageReceivedEvent(SessionObject sessionObject, Message message) {
                super(sessionObject);
                this.message = message;
            }

            @Override
            protected void dispatch(MessageReceivedHandler handler) {
                handler.onMessageReceived(sessionObject, message);
            }
        }
    }

    @Override
    public boolean process(Stanza stanza) {
        if (!(stanza instanceof Message)) {
            return false;
        }
        context.getEventBus().fire(new MessageReceivedHandler.MessageReceivedEvent(context.getSessionObject(), (Message) stanza));
        return true;
    }

    /** Sends a chat message; the server delivers it at once or keeps it offline for the recipient. */
    public Message sendMessage(BareJID to, String body) throws JaxmppException {
        Message message = new Message();
        message.setTo(to);
        message.setBody(body);
        writer().write(message);
        return message;
    }
}
