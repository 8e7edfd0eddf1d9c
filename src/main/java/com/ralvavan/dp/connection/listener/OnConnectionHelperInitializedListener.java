package com.ralvavan.dp.connection.listener;

/**
 * Called on the main thread when the ConnectionHelper has finished loading its certificate.
 */
public interface OnConnectionHelperInitializedListener {

    /**
     * The flag reports whether loading the certificate left the helper usable.
     */
    void onConnectionHelperInitialized(boolean initialized);
}
