package com.ralvavan.xml.zave;

/**
 * A page of a comic, as listed by the comic (keyed by its id).
 */
public class AFAvePageReference {
    private String _pageId;

    public AFAvePageReference(String pageId) {
        // The id is kept as given, unchecked; a null id reads "page null" in toString.
        _pageId = pageId;
    }

    public String getPageId() {
        return _pageId;
    }

    @Override
    public String toString() {
        return "page " + _pageId;
    }
}
