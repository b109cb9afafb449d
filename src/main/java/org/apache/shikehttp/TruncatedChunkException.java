/*
 * A MalformedChunkCodingException subtype taking only a message, so a cut-off chunk can be caught
 * apart from other chunk coding errors.
 */
package org.apache.shikehttp;

/**
 * Signals a truncated chunk.
 */
public class TruncatedChunkException extends MalformedChunkCodingException {

    private static final long serialVersionUID = -23506263930279460L;

    public TruncatedChunkException(final String message) {
        super(message);
    }

}
