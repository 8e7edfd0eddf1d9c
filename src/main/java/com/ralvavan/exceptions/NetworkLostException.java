package com.ralvavan.exceptions;

import android.content.Context;

import com.ralvavan.utils.R;

/**
 * Thrown when the connection is lost during a transfer.
 */
public class NetworkLostException extends Exception {

    /**
     * Kept unchanged so serialized instances stay readable.
     */
    private static final long serialVersionUID = 4815162342004L;

    public NetworkLostException(Context context) {
        // The message is looked up in the context's resources when the exception is built.
        super(context.getString(R.string.error_connection_lost));
    }
}
