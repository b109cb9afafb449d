/*
 * Read-only view of a header: its name, its value and its HeaderElement entries.
 */
package org.apache.shikehttp;

public interface Header {

    String getName();

    String getValue();

    HeaderElement[] getElements();

}
