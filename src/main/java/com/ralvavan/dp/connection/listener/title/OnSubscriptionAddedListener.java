package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * Called when a subscription has been added to the current account (receipt may be null).
 */
public interface OnSubscriptionAddedListener {

    /**
     * Both ids are passed back, so the listener knows which subscription was added.
     */
    void onSubscriptionAdded(String titleId, String productId, ConnectionError error, String receipt);
}
