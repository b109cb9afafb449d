// Stand-in for Tigase jaxmpp (tigase.jaxmpp.core.client.xmpp.stanzas.Stanza): one stanza of the stand-in's line
// protocol. On the wire a stanza is one line: its name, then " key=value" pairs with URL-encoded (UTF-8) values.
package tigase.jaxmpp.core.client.xmpp.stanzas;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class Stanza {

    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public Stanza(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String key) {
        return attributes.get(key);
    }

    /** Sets an attribute (a null value removes it); returns this stanza. */
    public Stanza setAttribute(String key, String value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
        return this;
    }

    public String getId() {
        return getAttribute("id");
    }

    /** The stanza as XML text, e.g. {@code <result id="3" count="1"/>}. */
    public String getAsString() {
        StringBuilder sb = new StringBuilder("<").append(name);
        String body = null;
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            if ("body".equals(entry.getKey())) {
                body = entry.getValue();
                continue;
            }
            sb.append(' ').append(entry.getKey()).append("=\"").append(escape(entry.getValue())).append('"');
        }
        if (body == null) {
            return sb.append("/>").toString();
        }
        return sb.append("><body>").append(escape(body)).append("</body></").append(name).append('>').toString();
    }

    /** The stanza as one protocol line (without the line end). */
    public String toLine() {
        StringBuilder sb = new StringBuilder(name);
        try {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                sb.append(' ').append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Reads one protocol line; a "message" line gives a {@link Message}. */
    public static Stanza parse(String line) {
        String[] parts = line.trim().split(" ");
        Stanza stanza = "message".equals(parts[0]) ? new Message() : new Stanza(parts[0]);
        try {
            for (int i = 1; i < parts.length; i++) {
                int eq = parts[i].indexOf('=');
                if (eq > 0) {
                    stanza.setAttribute(parts[i].substring(0, eq), URLDecoder.decode(parts[i].substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return stanza;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    @Override
    public String toString() {
        return getAsString();
    }
}
