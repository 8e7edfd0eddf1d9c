/*
 * A persisted note that adds a text and a creation date to the page position of BookmarkItem.
 */
package com.ralvavan.dp.bookmarks.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A text note on one page of an issue, with its creation date.
 */
@DatabaseTable(tableName = "BookmarkNote")
public class BookmarkNote extends BookmarkItem {

    @DatabaseField(columnName = "Text")
    private String _text;

    /**
     * Set only by the creating constructor; setText leaves it unchanged.
     */
    @DatabaseField(columnName = "Date")
    private Date _date;

    /**
     * Used by ORMLite when it reads a row; text and date then come from their columns.
     */
    public BookmarkNote() {
    }

    public BookmarkNote(BookmarkIssue issue, int articleId, int pageId, String articleName, String pageName, String title, String text) {
        super(issue, articleId, pageId, articleName, pageName, title);
        _text = text;
        // The time the note object is created, stored with the row.
        _date = new Date();
    }

    public String getText() {
        return _text;
    }

    public void setText(String text) {
        _text = text;
    }

    public Date getDate() {
        return _date;
    }
}
