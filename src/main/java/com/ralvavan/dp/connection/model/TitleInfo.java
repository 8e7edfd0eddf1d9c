package com.ralvavan.dp.connection.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A title (publication), as described by the "title" map of a portal response.
 */
public class TitleInfo {

    private final HashMap<String, Object> _data;

    public TitleInfo(Map<String, Object> data) {
        // This is a shallow copy, and a null argument gives an empty map, so the field is never
        // null.
        _data = data != null ? new HashMap<String, Object>(data) : new HashMap<String, Object>();
    }

    /**
     * @return the portal identifier of the title ("id", else "identifier"), or null.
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
