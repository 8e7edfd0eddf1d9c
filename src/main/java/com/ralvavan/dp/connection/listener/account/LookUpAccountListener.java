package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when the look-up of an account has finished.
 */
public interface LookUpAccountListener {

    /**
     * No account data is passed, so only the error reports the look-up result.
     */
    void onLookUpAccountFinished(ConnectionError error);
}
