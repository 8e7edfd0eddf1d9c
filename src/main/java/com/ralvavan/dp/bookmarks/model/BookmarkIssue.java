package com.ralvavan.dp.bookmarks.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One issue and its bookmarks and notes. The collections are eager: they are loaded with the
 * issue, so loops that break early leave no cursor open; adding to or removing from them writes
 * the child row.
 */
@DatabaseTable(tableName = "BookmarkIssue")
public class BookmarkIssue {

    /**
     * The string id is the primary key; bookmarks and notes refer to it in their IssueId column.
     */
    @DatabaseField(id = true, columnName = "IssueId")
    private String _issueId;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<Bookmark> _bookmarks;

    @ForeignCollectionField(eager = true)
    private ForeignCollection<BookmarkNote> _bookmarkNotes;

    public BookmarkIssue() {
    }

    /**
     * The collections stay null on this object until the issue is read back through its DAO.
     */
    public BookmarkIssue(String issueId) {
        _issueId = issueId;
    }

    public String getIssueId() {
        return _issueId;
    }

    /**
     * Null on an issue built with new; set on an issue read from its DAO.
     */
    public ForeignCollection<Bookmark> getBookmarks() {
        return _bookmarks;
    }

    public ForeignCollection<BookmarkNote> getBookmarkNotes() {
        return _bookmarkNotes;
    }
}
