package com.ralvavan.dp.connection.model;

import java.util.HashMap;

/**
 * One query of a "getWithSimpleQuery" request: the issues of a title, optionally limited in
 * number.
 */
public class TitleQuery {

    private final String _titleId;
    private final int _limit;

    public TitleQuery(String titleId) {
        // A limit of 0 means no limit, so no "limit" key is sent.
        this(titleId, 0);
    }

    /**
     * @param titleId the title to query.
     * @param limit   the maximum number of issues returned, 0 or less for no limit.
     */
    public TitleQuery(String titleId, int limit) {
        _titleId = titleId;
        _limit = limit;
    }

    /**
     * @return the query as sent to the portal, or null if it has no title.
     */
    public HashMap<String, Object> toHashMap() {
        // A null or empty title gives null rather than a map without "titleId".
        if (_titleId == null || _titleId.length() == 0) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("titleId", _titleId);
        // Zero or negative limits leave the key out, while for example 5 sends limit=5.
        if (_limit > 0) {
            map.put("limit", _limit);
        }
        return map;
    }
}
