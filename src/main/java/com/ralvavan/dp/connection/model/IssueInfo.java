package com.ralvavan.dp.connection.model;

import java.util.HashMap;
import java.util.Map;

/**
 * An issue, as described by the "issue" map of a portal response.
 */
public class IssueInfo {

    private final HashMap<String, Object> _data;

    public IssueInfo(Map<String, Object> data) {
        // This is a shallow copy, and a null argument gives an empty map, so the field is never
        // null.
        _data = data != null ? new HashMap<String, Object>(data) : new HashMap<String, Object>();
    }

    /**
     * @return the portal identifier of the issue ("id", else "identifier"), or null.
     */
    public String getId() {
        Object id = _data.get("id");
        if (id == null) {
            id = _data.get("identifier");
        }
        // A numeric id comes back as text, for example 42 gives "42".
        return id != null ? String.valueOf(id) : null;
    }
}
