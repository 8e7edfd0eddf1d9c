/*
 * Turns each ConnectionErrorType into a new ConnectionError that carries its localized message
 * from the string resources. The single instance keeps the application context, and getInstance
 * creates it on first use. Every call to getError builds a fresh error, so callers can add their
 * own message to it.
 */
package com.ralvavan.dp.connection.error;

import android.content.Context;

import com.grupoasis.cevaturquia.R;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;

/**
 * Builds the {@link ConnectionError}s with their user-visible messages (string resources).
 */
public final class ConnectionErrorFactory {

    private static ConnectionErrorFactory sInstance;

    private final Context _context;

    private ConnectionErrorFactory(Context context) {
        _context = context;
    }

    public static synchronized ConnectionErrorFactory getInstance(Context context) {
        if (sInstance == null) {
            // The first caller's context is reduced to the application context and kept for the
            // whole process; later callers' contexts are ignored.
            sInstance = new ConnectionErrorFactory(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @return a new error of the given type (callers may add a message to it).
     */
    public ConnectionError getError(ConnectionErrorType type) {
        // A new object on each call, so a setAditionalMessage on one error never shows up in
        // another.
        return new ConnectionError(type, _context.getString(getMessageId(type)));
    }

    /**
     * ServerError shares the default branch, so any type without its own case gets the server
     * message; with getConnectionErrorType turning an unknown status into ServerError, e.g. status
     * 99 ends at the server error message.
     */
    private static int getMessageId(ConnectionErrorType type) {
        switch (type) {
            case NoError:
                return R.string.dpconnection_error_no_error;
            case SessionExistError:
                return R.string.dpconnection_error_session_exist;
            case NoConnectionError:
                return R.string.dpconnection_error_no_connection;
            case BadParameterError:
                return R.string.dpconnection_error_bad_parameter;
            case UserNotFoundError:
                return R.string.dpconnection_error_user_not_found;
            case BadApplicationError:
                return R.string.dpconnection_error_bad_application;
            case BadLoginError:
                return R.string.dpconnection_error_bad_login;
            case MalformedDataError:
                return R.string.dpconnection_error_malformed_data;
            case DecodedResponseError:
                return R.string.dpconnection_error_decoded_response;
            case TimeOutError:
                return R.string.dpconnection_error_time_out;
            case ActionFailedError:
                return R.string.dpconnection_error_action_failed;
            case NoSessionError:
                return R.string.dpconnection_error_no_session;
            case NoServerConnectionError:
                return R.string.dpconnection_error_no_server_connection;
            case MissingInitializationError:
                return R.string.dpconnection_error_missing_initialization;
            case DemoEnable:
                return R.string.dpconnection_error_demo_enable;
            case ServerError:
            default:
                return R.string.dpconnection_error_server;
        }
    }
}
