package org.apache.shikehttp;

import java.io.IOException;

/**
 * Abstract client-side HTTP connection capable of transmitting and receiving
 * data using arbitrary {@link HttpMessage}s.
 *
 * @see HttpConnection
 */
public interface HttpClientConnection extends HttpConnection {

    /**
     * Timeout in milliseconds; false if nothing arrives within it.
     */
    boolean isResponseAvailable(int timeout) throws IOException;

    void sendRequestHeader(HttpRequest request)
            throws IOException;

    void sendRequestEntity(HttpEntityEnclosingRequest request)
            throws IOException, ProtocolException;

    /**
     * Order per exchange: send header, send entity, flush, receive header, then receive entity.
     */
    HttpResponse receiveResponseHeader()
            throws IOException, MethodNotSupportedException, ProtocolException;

    void receiveResponseEntity(HttpResponse response)
            throws IOException, ProtocolException;

    void flush()
            throws IOException;

}
