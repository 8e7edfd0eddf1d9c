package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Called when the subscriptions of the user to the application have been retrieved.
 */
public interface OnApplicationUserSubscriptionsFinishedListener {

    /**
     * Covers the whole application, unlike UserSubscriptionsListener, which reports the
     * subscriptions for one title id.
     */
    void onApplicationUserSubscriptionsFinished(List<ProductInfo> subscriptions, ConnectionError error);
}
