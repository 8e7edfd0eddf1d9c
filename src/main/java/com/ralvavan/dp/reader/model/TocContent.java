package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Table of contents of a document, as parsed from its toc file: a tree of entries.
 */
public class TocContent {

    /** One entry of the table of contents. */
    public static class Entry {
        private String _title;
        private String _target;
        /**
         * Final and never null; a leaf entry has an empty list.
         */
        private final List<Entry> _children = new ArrayList<Entry>();

        public String getTitle() {
            return _title;
        }

        public void setTitle(String title) {
            _title = title;
        }

        /** Page id, anchor name or file the entry points to. */
        public String getTarget() {
            return _target;
        }

        public void setTarget(String target) {
            _target = target;
        }

        public List<Entry> getChildren() {
            return _children;
        }
    }

    private String _documentPath;
    private String _title;
    /**
     * Top-level entries only; deeper levels hang off each entry's children.
     */
    private final List<Entry> _entries = new ArrayList<Entry>();

    public String getDocumentPath() {
        return _documentPath;
    }

    public void setDocumentPath(String documentPath) {
        _documentPath = documentPath;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Returns the internal list itself, so changes made through it change this content.
     */
    public List<Entry> getEntries() {
        return _entries;
    }
}
