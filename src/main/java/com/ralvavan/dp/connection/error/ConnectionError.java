package com.ralvavan.dp.connection.error;

/**
 * An error (or the absence of error) of a portal request, with its user-visible message.
 * Instances come from {@link ConnectionErrorFactory}.
 */
public class ConnectionError {

    private final ConnectionErrorType _type;
    private final String _message;
    private String _aditionalMessage;

    /**
     * Package-private so errors come from the factory, which supplies the message text.
     */
    ConnectionError(ConnectionErrorType type, String message) {
        _type = type;
        _message = message;
        _aditionalMessage = null;
    }

    public ConnectionErrorType getType() {
        return _type;
    }

    /**
     * @return the message of the error type followed by the additional message, if any.
     */
    public String getMessage() {
        // Null or empty: the message alone.
        if (_aditionalMessage == null || _aditionalMessage.length() == 0) {
            return _message;
        }
        // A leading space or newline is kept as the separator; otherwise one space is added.
        // Example: "Failed" and "code 5" give "Failed code 5".
        if (Character.isWhitespace(_aditionalMessage.charAt(0))) {
            return _message + _aditionalMessage;
        }
        return _message + " " + _aditionalMessage;
    }

    /**
     * Set a text shown after the message (server message, bundle ids...).
     */
    public void setAditionalMessage(String aditionalMessage) {
        _aditionalMessage = aditionalMessage;
    }

    /**
     * The error types, with the status code the portal answers in "result.status" for each.
     */
    public enum ConnectionErrorType {
        /**
         * The numbers are matched against the server status; they must stay unique, since the
         * first match in declaration order wins.
         */
        NoError(0),
        SessionExistError(1),
        NoConnectionError(2),
        BadParameterError(3),
        UserNotFoundError(4),
        BadApplicationError(5),
        BadLoginError(6),
        MalformedDataError(7),
        DecodedResponseError(8),
        TimeOutError(9),
        ServerError(10),
        ActionFailedError(11),
        NoSessionError(12),
        NoServerConnectionError(13),
        MissingInitializationError(14),
        DemoEnable(15);

        private final int _connectionError;

        ConnectionErrorType(int connectionError) {
            _connectionError = connectionError;
        }

        /**
         * @return the status code of this error type.
         */
        public int getConnectionError() {
            return _connectionError;
        }

        /**
         * @param serverStatus the status code of a server response.
         * @return the matching error type, {@link #ServerError} for an unknown status.
         */
        public static ConnectionErrorType getConnectionErrorType(int serverStatus) {
            // Example: status 6 gives BadLoginError; a status such as 42 matches nothing and gives
            // ServerError.
            for (ConnectionErrorType type : values()) {
                if (type._connectionError == serverStatus) {
                    return type;
                }
            }
            return ServerError;
        }
    }
}
