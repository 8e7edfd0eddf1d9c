package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when the purchases of the user have been reset.
 */
public interface ResetPurchasesListener {

    /**
     * Only the error is passed, because a reset returns no data.
     */
    void onResetPurchasesWithError(ConnectionError error);
}
