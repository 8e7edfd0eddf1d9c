package com.ralvavan.dp.bookmarks.model;

import com.j256.ormlite.field.DatabaseField;

import java.util.UUID;

/**
 * Common part of Bookmark and BookmarkNote: a position (article, page) in an issue with its
 * display names. ORMLite reads these fields into each subclass's own table.
 */
public abstract class BookmarkItem {

    /** Random string key, so the String-keyed DAOs of DatabaseHelper can look rows up by id. */
    @DatabaseField(id = true, columnName = "Id")
    protected String _id;

    /** Column named IssueId so BookmarkManager's raw joins on BookmarkIssue.IssueId work. */
    @DatabaseField(foreign = true, columnName = "IssueId", canBeNull = false)
    protected BookmarkIssue _issue;

    @DatabaseField(columnName = "ArticleId")
    protected int _articleId;

    @DatabaseField(columnName = "PageId")
    protected int _pageId;

    @DatabaseField(columnName = "ArticleName")
    protected String _articleName;

    @DatabaseField(columnName = "PageName")
    protected String _pageName;

    @DatabaseField(columnName = "Title")
    protected String _title;

    /** Used by ORMLite when it reads a row. */
    protected BookmarkItem() {
    }

    protected BookmarkItem(BookmarkIssue issue, int articleId, int pageId, String articleName, String pageName, String title) {
        // A fresh random id on each construction; objects read from the database keep their stored
        // id.
        _id = UUID.randomUUID().toString();
        _issue = issue;
        _articleId = articleId;
        _pageId = pageId;
        _articleName = articleName;
        _pageName = pageName;
        _title = title;
    }

    public String getId() {
        return _id;
    }

    public BookmarkIssue getIssue() {
        return _issue;
    }

    public int getArticleId() {
        return _articleId;
    }

    public int getPageId() {
        return _pageId;
    }

    public String getArticleName() {
        return _articleName;
    }

    public String getPageName() {
        return _pageName;
    }

    public String getTitle() {
        return _title;
    }

    /**
     * Changes only this object; the row keeps the old title until the item is written through its
     * DAO.
     */
    public void setTitle(String title) {
        _title = title;
    }

    /**
     * Two objects read separately from the database for the same row are equal, so removing one
     * from a foreign collection finds the other.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Classes are compared exactly, so a Bookmark never equals a BookmarkNote. An item with no
        // id equals only itself.
        if (o == null || o.getClass() != getClass() || _id == null) {
            return false;
        }
        return _id.equals(((BookmarkItem) o)._id);
    }

    @Override
    public int hashCode() {
        // Built from the id alone, matching equals; the id must not change while the item sits in
        // a hash-based collection.
        return _id == null ? 0 : _id.hashCode();
    }
}
