package com.ralvavan.exceptions;

import android.content.Context;

import com.ralvavan.utils.R;

/**
 * Thrown when there is no active network among the allowed connection types.
 */
public class NoActiveNetworkException extends Exception {

    /**
     * Kept unchanged so serialized instances stay readable.
     */
    private static final long serialVersionUID = 4815162342002L;

    public NoActiveNetworkException(Context context) {
        // The localized message is resolved from the context when the exception is created.
        super(context.getString(R.string.error_no_active_connection));
    }
}
