package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.HashMap;

/**
 * Called when the featured items have been retrieved.
 */
public interface OnConnectionHelperFeaturedItemsListener {

    /**
     * The items come as a raw map, not wrapped in a model class.
     */
    void onGetFeaturedItems(HashMap<String, Object> items, ConnectionError error);
}
