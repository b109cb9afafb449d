package org.apache.shikehttp;

import java.io.IOException;

/**
 * This exception can be thrown when a target server fails to respond with a HTTP
 * response message.
 */
public class NoHttpResponseException extends IOException {

    private static final long serialVersionUID = -7658940387386078766L;

    /**
     * Takes only a message; no underlying cause is attached.
     */
    public NoHttpResponseException(final String message) {
        super(message);
    }

}
