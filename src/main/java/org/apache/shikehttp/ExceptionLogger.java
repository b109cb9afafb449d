/*
 * Callback for reporting exceptions, with two shared instances: NO_OP discards each one and
 * STD_ERR prints its stack trace to standard error.
 */
package org.apache.shikehttp;

public interface ExceptionLogger {

    public void log(Exception ex);

    public static final ExceptionLogger NO_OP = new ExceptionLogger() {

        @Override
        public void log(final Exception ex) {
        }

    };

    public static final ExceptionLogger STD_ERR = new ExceptionLogger() {

        @Override
        public void log(final Exception ex) {
            ex.printStackTrace();
        }

    };

}
