package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when the device has been unlinked from an account.
 */
public interface OnAccountUnlinkedListener {

    /**
     * The error alone tells whether unlinking succeeded.
     */
    void onAccountUnlinked(ConnectionError error);
}
