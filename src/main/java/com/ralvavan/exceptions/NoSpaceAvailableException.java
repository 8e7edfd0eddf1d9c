package com.ralvavan.exceptions;

import android.content.Context;

import com.ralvavan.utils.R;

/**
 * Thrown when the storage has not enough free space for the file.
 */
public class NoSpaceAvailableException extends Exception {

    /**
     * Kept unchanged so serialized instances stay readable.
     */
    private static final long serialVersionUID = 4815162342003L;

    public NoSpaceAvailableException(Context context) {
        // The localized message comes from the context's resources when the exception is created.
        super(context.getString(R.string.error_not_enough_space_sdard));
    }
}
