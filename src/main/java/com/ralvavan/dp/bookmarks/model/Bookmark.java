/*
 * A persisted bookmark that sorts by article id and then page id.
 */
package com.ralvavan.dp.bookmarks.model;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A bookmark on one page of an issue. Sorted by article, then page.
 */
@DatabaseTable(tableName = "Bookmark")
public class Bookmark extends BookmarkItem implements Comparable<Bookmark> {

    /**
     * Used by ORMLite when it reads a row.
     */
    public Bookmark() {
    }

    public Bookmark(BookmarkIssue issue, int articleId, int pageId, String articleName, String pageName, String title) {
        super(issue, articleId, pageId, articleName, pageName, title);
    }

    @Override
    public int compareTo(Bookmark other) {
        if (_articleId != other._articleId) {
            // Compares instead of subtracting, so ids of opposite sign that are far apart can't
            // overflow the result.
            return _articleId < other._articleId ? -1 : 1;
        }
        if (_pageId != other._pageId) {
            return _pageId < other._pageId ? -1 : 1;
        }
        // Two bookmarks on the same article and page compare as 0 even when their ids differ,
        // while equals compares ids.
        return 0;
    }
}
