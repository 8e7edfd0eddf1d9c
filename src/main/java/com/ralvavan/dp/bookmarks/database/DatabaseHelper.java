/*
 * Opens the bookmark SQLite database through ORMLite and hands out one cached SuperDao each for
 * bookmarks, notes and issues. getInstance keeps a single helper once created. Each DAO getter
 * builds its DAO on first call and returns that same object afterwards. When the stored version is
 * older than DATABASE_VERSION, onUpgrade drops all three tables and recreates them empty, so
 * stored rows are lost.
 */
package com.ralvavan.dp.bookmarks.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkIssue;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    
    private static final String DATABASE_NAME = "AFbookmarks.db";
    /**
     * Raising this value makes onUpgrade run on existing installs, which wipes every stored
     * bookmark, note and issue.
     */
    private static final int DATABASE_VERSION = 21;

    private static DatabaseHelper _instance = null;

    /**
     * These are static, so all helper instances share them, and they stay tied to the connection
     * source of whichever helper first created them.
     */
    private static SuperDao<Bookmark, String> _bookmarkDao = null;
    private static SuperDao<BookmarkNote, String> _bookmarkNoteDao = null;
    private static SuperDao<BookmarkIssue, String> _bookmarkIssueDao = null;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    /**
     * Only the context given on the first call is used; later calls return the existing helper and
     * ignore their argument.
     */
    public static DatabaseHelper getInstance(Context context){
    	if(_instance == null){
    		_instance = new DatabaseHelper(context);
    	}
    	
    	return _instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource source) {
        try {
            TableUtils.createTable(connectionSource, Bookmark.class);
            TableUtils.createTable(connectionSource, BookmarkNote.class);
            TableUtils.createTable(connectionSource, BookmarkIssue.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource source, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors, so a missing table does not stop the remaining drops.
            TableUtils.dropTable(connectionSource, Bookmark.class, true);
            TableUtils.dropTable(connectionSource, BookmarkNote.class, true);
            TableUtils.dropTable(connectionSource, BookmarkIssue.class, true);
            // The base helper's single-argument onCreate passes the connection source to the
            // onCreate above, rebuilding the three tables.
            onCreate(db);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
    
    public SuperDao<Bookmark, String> getBookmarkDao() {
        if (_bookmarkDao == null) {
            _bookmarkDao = new SuperDao<Bookmark, String>(connectionSource,
                    Bookmark.class);
        }
        return _bookmarkDao;
    }
    
    public SuperDao<BookmarkNote, String> getBookmarkNoteDao() {
        if (_bookmarkNoteDao == null) {
            _bookmarkNoteDao = new SuperDao<BookmarkNote, String>(connectionSource,
                    BookmarkNote.class);
        }
        return _bookmarkNoteDao;
    }

    public SuperDao<BookmarkIssue, String> getBookmarkIssueDao() {
        if (_bookmarkIssueDao == null) {
            _bookmarkIssueDao = new SuperDao<BookmarkIssue, String>(connectionSource,
                    BookmarkIssue.class);
        }
        return _bookmarkIssueDao;
    }
}
