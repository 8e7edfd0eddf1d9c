package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when a purchase transaction has been restored.
 */
public interface OnTransactionRestoredListener {

    /**
     * Here the error comes first and the payload second, unlike most callbacks.
     */
    void onTransactionRestored(ConnectionError error, String payload);
}
