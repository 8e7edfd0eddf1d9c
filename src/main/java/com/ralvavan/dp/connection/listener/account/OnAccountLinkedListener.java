package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when the device has been linked to an account.
 */
public interface OnAccountLinkedListener {

    /**
     * The error alone tells whether linking succeeded.
     */
    void onAccountLinked(ConnectionError error);
}
