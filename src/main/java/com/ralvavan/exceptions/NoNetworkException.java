package com.ralvavan.exceptions;

import android.content.Context;

import com.ralvavan.utils.R;

/**
 * Thrown when no connection of an allowed type is available.
 */
public class NoNetworkException extends Exception {

    /**
     * Kept unchanged so serialized instances stay readable.
     */
    private static final long serialVersionUID = 4815162342001L;

    public NoNetworkException(Context context) {
        // The message is taken from the context's string resources at construction.
        super(context.getString(R.string.error_no_connection));
    }
}
