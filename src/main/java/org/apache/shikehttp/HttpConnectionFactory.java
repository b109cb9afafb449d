package org.apache.shikehttp;

import java.net.Socket;

/**
 * Factory for {@link HttpConnection} instances.
 */
public interface HttpConnectionFactory<T extends HttpConnection> {

    /**
     * Wraps an already open socket; one connection per call.
     */
    T createConnection(Socket socket);

}
