package com.ralvavan.dp.connection.exception;

/**
 * Thrown when the ConnectionHelper is used before its certificate has been loaded.
 */
public class ConnectionHelperNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so helper methods can raise it without declaring it.
     */
    public ConnectionHelperNotInitializedException(String message) {
        super(message);
    }
}
