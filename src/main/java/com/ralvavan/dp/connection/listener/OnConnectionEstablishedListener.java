package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when the connection to the portal is established or has failed.
 */
public interface OnConnectionEstablishedListener {

    /**
     * The error argument alone tells a connection from a failure.
     */
    void onConnectionEtablished(ConnectionError error);
}
