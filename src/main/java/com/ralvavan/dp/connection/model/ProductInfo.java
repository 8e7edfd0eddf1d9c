package com.ralvavan.dp.connection.model;

import java.util.HashMap;

/**
 * A product (subscription), as described by the "product" map of a portal response.
 */
public class ProductInfo {

    private final HashMap<String, Object> _data;

    public ProductInfo(HashMap<String, Object> data) {
        // A null argument gives an empty map, and the copy is shallow.
        _data = data != null ? new HashMap<String, Object>(data) : new HashMap<String, Object>();
    }
}
