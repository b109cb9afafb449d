/*
 * IOException subtype with a message-only constructor, so callers can catch this case apart from
 * other I/O errors.
 */
package org.apache.shikehttp;

import java.io.IOException;

public class ConnectionClosedException extends IOException {

    private static final long serialVersionUID = 617550366255636674L;

    public ConnectionClosedException(final String message) {
        super(message);
    }

}
