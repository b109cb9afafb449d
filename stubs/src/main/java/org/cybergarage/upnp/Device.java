// Stand-in for CyberLink UPnP's Device (org.cybergarage.upnp): a small working UPnP device. start()
// runs an HTTP server on the host address that serves the device description and each service's
// SCPD, and turns each SOAP control POST into an Action for the service's ActionListener, answering
// with its out-arguments or a UPnP error. No SSDP announcements and no eventing.
package org.cybergarage.upnp;

import org.cybergarage.net.HostInterface;
import org.cybergarage.upnp.control.ActionListener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class Device {

    public static final int HTTP_DEFAULT_PORT = 4004;
    public static final String DESCRIPTION_URI = "/description.xml";

    private static final String SOAP_ENVELOPE_HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
            + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>";
    private static final String SOAP_ENVELOPE_TAIL = "</s:Body></s:Envelope>";

    private String deviceType = "";
    private String friendlyName = "";
    private String manufacturer = "";
    private String modelName = "";
    private String udn = "";
    private int leaseTime = 1800;
    private final List<Service> services = new ArrayList<Service>();

    private volatile ServerSocket serverSocket;
    private String hostAddress = "";
    private int httpPort = HTTP_DEFAULT_PORT;

    public void setDeviceType(String type) {
        deviceType = type;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setFriendlyName(String name) {
        friendlyName = name;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setManufacturer(String name) {
        manufacturer = name;
    }

    public void setModelName(String name) {
        modelName = name;
    }

    public void setUDN(String udn) {
        this.udn = udn;
    }

    public String getUDN() {
        return udn;
    }

    /** Seconds an SSDP announcement stays valid; this stand-in announces nothing and only keeps it. */
    public void setLeaseTime(int seconds) {
        leaseTime = seconds;
    }

    public int getLeaseTime() {
        return leaseTime;
    }

    public void addService(Service service) {
        services.add(service);
    }

    public List<Service> getServiceList() {
        return services;
    }

    public Service getService(String serviceType) {
        for (Service service : services) {
            if (service.getServiceType().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    /** Every service's control requests go to this listener. */
    public void setActionListener(ActionListener listener) {
        for (Service service : services) {
            service.setActionListener(listener);
        }
    }

    public int getHTTPPort() {
        return httpPort;
    }

    /** The address of the device description, "" while not running. */
    public String getLocation() {
        return isRunning() ? "http://" + hostAddress + ":" + httpPort + DESCRIPTION_URI : "";
    }

    public boolean isRunning() {
        return serverSocket != null;
    }

    /**
     * Binds the HTTP server to the first host address, on HTTP_DEFAULT_PORT or the next free port.
     * Returns false when there is no address or no free port.
     */
    public synchronized boolean start() {
        if (isRunning()) {
            return true;
        }
        // Only the first host address gets a server here, unlike CyberLink, which opens an HTTP
        // server on each of the host's addresses.
        hostAddress = HostInterface.getHostAddress(0);
        if (hostAddress.length() == 0) {
            return false;
        }
        ServerSocket socket = null;
        for (int port = HTTP_DEFAULT_PORT; port < HTTP_DEFAULT_PORT + 100 && socket == null; port++) {
            try {
                socket = new ServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(hostAddress, port));
                httpPort = port;
            } catch (IOException e) {
                closeQuietly(socket);
                socket = null;
            }
        }
        if (socket == null) {
            return false;
        }
        serverSocket = socket;
        final ServerSocket listening = socket;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop(listening);
            }
        }, "UPnP-HTTP-" + httpPort);
        thread.setDaemon(true);
        thread.start();
        System.out.println("UPnP device \"" + friendlyName + "\" " + udn + " description: " + getLocation());
        for (Service service : services) {
            System.out.println("UPnP " + service.getServiceType() + " control: http://" + hostAddress + ":"
                    + httpPort + service.getControlURL());
        }
        return true;
    }

    public synchronized boolean stop() {
        if (serverSocket != null) {
            closeQuietly(serverSocket);
            serverSocket = null;
            System.out.println("UPnP device \"" + friendlyName + "\" stopped");
        }
        return true;
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket client = listening.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }, "UPnP-HTTP-request").start();
            } catch (IOException e) {
                break;
            }
        }
    }

    // ---- HTTP ----

    private static class Response {
        final int code;
        final String reason;
        final String body;

        Response(int code, String reason, String body) {
            this.code = code;
            this.reason = reason;
            this.body = body;
        }
    }

    private void serve(Socket client) {
        try {
            client.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            String requestLine = readLine(in);
            if (requestLine == null || requestLine.length() == 0) {
                return;
            }
            Map<String, String> headers = new HashMap<String, String>();
            String line;
            while ((line = readLine(in)) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US),
                            line.substring(colon + 1).trim());
                }
            }
            int length = 0;
            try {
                length = Integer.parseInt(headers.containsKey("content-length") ? headers.get("content-length") : "0");
            } catch (NumberFormatException e) {
                length = 0;
            }
            byte[] body = new byte[Math.max(length, 0)];
            int read = 0;
            while (read < body.length) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0].toUpperCase(Locale.US);
            String path = parts.length > 1 ? parts[1] : "/";
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            Response response = handle(method, path, new String(body, 0, read, "UTF-8"));
            write(client.getOutputStream(), response, "HEAD".equals(method));
        } catch (IOException e) {
            // the client went away
        } finally {
            closeQuietly(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    private static void write(OutputStream out, Response response, boolean headOnly) throws IOException {
        byte[] body = response.body.getBytes("UTF-8");
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.code).append(' ').append(response.reason).append("\r\n");
        head.append("Content-Type: text/xml; charset=\"utf-8\"\r\n");
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Server: Android UPnP/1.0 CyberLink-stand-in\r\n");
        head.append("EXT:\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("ISO-8859-1"));
        if (!headOnly) {
            out.write(body);
        }
        out.flush();
    }

    private Response handle(String method, String path, String body) {
        boolean get = "GET".equals(method) || "HEAD".equals(method);
        if (get && DESCRIPTION_URI.equals(path)) {
            return new Response(200, "OK", getDescription());
        }
        for (Service service : services) {
            if (get && path.equals(service.getSCPDURL())) {
                return new Response(200, "OK", service.getSCPD());
            }
            if ("POST".equals(method) && path.equals(service.getControlURL())) {
                return control(service, body);
            }
            if (path.equals(service.getEventSubURL())) {
                return new Response(501, "Not Implemented", "");
            }
        }
        return new Response(404, "Not Found", "");
    }

    // ---- description ----

    public String getDescription() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n");
        xml.append("<root xmlns=\"urn:schemas-upnp-org:device-1-0\">");
        xml.append("<specVersion><major>1</major><minor>0</minor></specVersion>");
        xml.append("<device>");
        xml.append("<deviceType>").append(escape(deviceType)).append("</deviceType>");
        xml.append("<friendlyName>").append(escape(friendlyName)).append("</friendlyName>");
        xml.append("<manufacturer>").append(escape(manufacturer)).append("</manufacturer>");
        xml.append("<modelName>").append(escape(modelName)).append("</modelName>");
        xml.append("<UDN>").append(escape(udn)).append("</UDN>");
        xml.append("<serviceList>");
        for (Service service : services) {
            xml.append("<service>");
            xml.append("<serviceType>").append(escape(service.getServiceType())).append("</serviceType>");
            xml.append("<serviceId>").append(escape(service.getServiceID())).append("</serviceId>");
            xml.append("<SCPDURL>").append(escape(service.getSCPDURL())).append("</SCPDURL>");
            xml.append("<controlURL>").append(escape(service.getControlURL())).append("</controlURL>");
            xml.append("<eventSubURL>").append(escape(service.getEventSubURL())).append("</eventSubURL>");
            xml.append("</service>");
        }
        xml.append("</serviceList></device></root>");
        return xml.toString();
    }

    public static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : (text == null ? "" : text).toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    // ---- SOAP control ----

    /**
     * The body's first element is the action, its children the in-arguments. An action the SCPD
     * lacks gets 401; a listener that returns false, or sets an error status, gets that status
     * (501 when none is set).
     */
    private Response control(Service service, String body) {
        Element actionEl;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes("UTF-8")));
            Element bodyEl = firstChildElement(doc.getDocumentElement(), "Body");
            actionEl = bodyEl == null ? null : firstChildElement(bodyEl, null);
        } catch (Exception e) {
            return new Response(400, "Bad Request", "");
        }
        if (actionEl == null) {
            return new Response(400, "Bad Request", "");
        }
        Action action = service.getAction(localName(actionEl));
        if (action == null) {
            return fault(401);
        }
        for (Node n = actionEl.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Argument argument = action.getArgument(localName(n));
                if (argument != null && !argument.isOutDirection()) {
                    argument.setValue(n.getTextContent());
                }
            }
        }
        ActionListener listener = service.getActionListener();
        boolean ok = listener != null && listener.actionControlReceived(action);
        int status = action.getStatusCode();
        // A listener that returns true with an error status set still gets a fault here, unlike
        // CyberLink, which answers with the out-arguments whenever the listener returns true and
        // uses the status only when it returns false.
        if (!ok || status >= 400) {
            return fault(status >= 400 ? status : 501);
        }
        StringBuilder xml = new StringBuilder(SOAP_ENVELOPE_HEAD);
        xml.append("<u:").append(action.getName()).append("Response xmlns:u=\"")
                .append(escape(service.getServiceType())).append("\">");
        for (Argument argument : action.getArgumentList()) {
            if (argument.isOutDirection()) {
                xml.append('<').append(argument.getName()).append('>').append(escape(argument.getValue()))
                        .append("</").append(argument.getName()).append('>');
            }
        }
        xml.append("</u:").append(action.getName()).append("Response>").append(SOAP_ENVELOPE_TAIL);
        return new Response(200, "OK", xml.toString());
    }

    private static Response fault(int code) {
        String xml = SOAP_ENVELOPE_HEAD + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring>"
                + "<detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + escape(Action.statusDescription(code))
                + "</errorDescription></UPnPError></detail></s:Fault>" + SOAP_ENVELOPE_TAIL;
        return new Response(500, "Internal Server Error", xml);
    }

    private static String localName(Node node) {
        return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    }

    private static Element firstChildElement(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(localName(n)))) {
                return (Element) n;
            }
        }
        return null;
    }
}
