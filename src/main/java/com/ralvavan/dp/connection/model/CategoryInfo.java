package com.ralvavan.dp.connection.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A category of issues, as described by the "category" map of a portal response.
 */
public class CategoryInfo {

    private final HashMap<String, Object> _data;

    public CategoryInfo(Map<String, Object> data) {
        // This is a shallow copy, so later changes to the caller's map don't reach it.
        _data = data != null ? new HashMap<String, Object>(data) : new HashMap<String, Object>();
    }
}
