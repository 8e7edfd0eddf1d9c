package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when the creation of an account has finished.
 */
public interface OnAccountCreationListener {

    /**
     * No account data is passed back, so only the error reports the result.
     */
    void onAccountCreationFinished(ConnectionError error);
}
