package org.apache.shikehttp;

import java.io.IOException;

/**
 * Abstract server-side HTTP connection capable of transmitting and receiving
 * data using arbitrary {@link HttpMessage}s.
 */
public interface HttpServerConnection extends HttpConnection {

    /**
     * Order per exchange: receive header, receive entity only for entity requests, then send
     * header, entity and flush.
     */
    HttpRequest receiveRequestHeader()
            throws IOException, MethodNotSupportedException, ProtocolException;

    void receiveRequestEntity(HttpEntityEnclosingRequest request)
            throws IOException, ProtocolException;

    void sendResponseHeader(HttpResponse response)
            throws IOException;

    void sendResponseEntity(HttpResponse response)
            throws IOException, ProtocolException;

    void flush()
            throws IOException;

}
