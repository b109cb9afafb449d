/*
 * IOException subtype that takes only a message and lets callers handle this condition separately
 * from general I/O failures.
 */
package org.apache.shikehttp;

import java.io.IOException;

public class ContentTooLongException extends IOException {

    private static final long serialVersionUID = -924287689552495383L;

    public ContentTooLongException(final String message) {
        super(message);
    }

}
