package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

/**
 * Called when the subscriptions of the user to a title have been retrieved.
 */
public interface UserSubscriptionsListener {

    /**
     * Covers one title, unlike the application-wide
     * OnApplicationUserSubscriptionsFinishedListener.
     */
    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> subscriptions, ConnectionError error);
}
