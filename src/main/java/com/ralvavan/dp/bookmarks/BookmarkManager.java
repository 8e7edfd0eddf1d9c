package com.ralvavan.dp.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.database.DatabaseHelper;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkIssue;
import com.ralvavan.dp.bookmarks.model.BookmarkItem;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.utils.ButtonUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton facade over the bookmark database for one issue at a time. Every lookup throws a
 * RuntimeException until initialize has set a current BookmarkIssue.
 */
public class BookmarkManager {

	/* Listener for listener list to fire on events */
	
	public static interface BookmarkItemListener{
		public void onBookmarkAdded(BookmarkNote note);
		public void onBookmarkRemoved(BookmarkNote note);
		
		public void onBookmarkNoteAdded(Bookmark bk);
		public void onBookmarkNoteRemoved(Bookmark bk);
	}
	
	/**
	 * Created on the first getInstance call and reused until releaseInstance clears it. A context
	 * passed to later calls is ignored.
	 */
	private static BookmarkManager _instance = null;
	private BookmarkItemListener _bookmarkItemListener;
	private DatabaseHelper _dbHelper;
	private Context _context;
	/**
	 * This is the original context, kept for popups and runOnUiThread. Only an Activity context
	 * lets updateUI refresh the toggles.
	 */
	private Context _uiContext;
	private Handler _handler;
	private ToggleButton _bookmarkToggle;
	private ToggleButton _bookmarkNoteToggle;
	private Button _showBookmarks;
	private BookmarkListPopup _popupBookmark;
	private BookmarkNoteComposerPopup _popupNote;
	private int _currentArticle;
	private String _currentArticleName;
	private String _currentPageName;
	private int _currentPage;
	private BookmarkIssue _currentBookmarkIssue;
	private BookmarkManagerListener _listener;
	
	public BookmarkManager(Context context){
		// Make sure context isn't too short lived
		_context = context.getApplicationContext();
		_uiContext = context;
		_dbHelper = DatabaseHelper.getInstance(_context);
		_handler = SafeHandler.getInstance().createHandler();
		_popupBookmark = null;
		_popupNote= null;
	}
	
	/**
	 * Nulls the contexts but leaves _instance set. After this, updateUI does nothing, and the
	 * button getters throw on the null _context.
	 */
	public void destroy(){
		_context = null;
		_uiContext = null;
	}
	
	public static BookmarkManager getInstance(Context context){
		if (_instance == null){
			_instance = new BookmarkManager(context);
		}
		return(_instance);
	}
	
	public static void releaseInstance(){
		_instance = null;
	}
	/**
	 * Must be called *once* in the flow of an issue to easily get a BookmarkIssue which represents it.
	 * @param issueId id of the issue; ignored when null or empty
	 */
	public void initialize(String issueId){
		if (!StringUtils.isNullOrEmpty(issueId)){
			// Looks for an existing issue first, so repeated calls with the same id reuse one row
			// instead of creating duplicates.
			_currentBookmarkIssue = _dbHelper.getBookmarkIssueDao().getItemWithId(issueId);
			if (_currentBookmarkIssue == null){
				_currentBookmarkIssue = new BookmarkIssue(issueId);
				_dbHelper.getBookmarkIssueDao().create(_currentBookmarkIssue);
				// The issue is created, updated and then read back from the DAO. This gives
				// _currentBookmarkIssue the stored copy, whose foreign collections the add and
				// remove methods use.
				_dbHelper.getBookmarkIssueDao().update(_currentBookmarkIssue);
				_currentBookmarkIssue = _dbHelper.getBookmarkIssueDao().getItemWithId(issueId);
			}
		}
	}
	
	/**
	 * Tells if BookmarkManager is initialized.
	 */
	public boolean isInitialized(){
		return _currentBookmarkIssue != null;
	}
	
	public void setBookmarkItemListener(BookmarkItemListener listener){
		_bookmarkItemListener = listener;
	}
	
	public void removeBookmarkItemListener(){
		_bookmarkItemListener = null;
	}
	
	public void performBookmarkAdded(){
		// Notify listener through the handler
		_handler.post(new Runnable(){
			@Override
			public void run() {
				if (_bookmarkItemListener != null)
					_bookmarkItemListener.onBookmarkAdded(getCurrentBookmarkNote());
			}
		});
	}
	
	public void performBookmarkNoteAdded(){
		// Notify listener through the handler
		_handler.post(new Runnable(){
			@Override
			public void run() {
				if (_bookmarkItemListener != null)
					_bookmarkItemListener.onBookmarkNoteAdded(getCurrentBookmark());
			}
		});
	}
	
	/**
	 * The listener is resolved when the runnable runs, so removing it before then drops the event.
	 */
	public void performBookmarRemoved(){
		// Notify listener through the handler
		_handler.post(new Runnable(){
			@Override
			public void run() {
				if (_bookmarkItemListener != null)
					_bookmarkItemListener.onBookmarkRemoved(getCurrentBookmarkNote());
			}
		});
	}
	
	public void performBookmarkNoteRemoved(){
		// Notify listener through the handler
		_handler.post(new Runnable(){
			@Override
			public void run() {
				if (_bookmarkItemListener != null)
					_bookmarkItemListener.onBookmarkNoteRemoved(getCurrentBookmark());
			}
		});
	}
	
	public boolean hasBookmark(int articleId, int pageId){
		return getBookmark(articleId, pageId) != null;
	}
	
	public boolean hasBookmarkNote(int articleId, int pageId){
		return getBookmarkNote(articleId, pageId)!=null;
	}
	
	/**
	 * A bookmark is unique per (article, page). An existing one only has its title overwritten,
	 * and its names are left as they were.
	 */
	public Bookmark createOrUpdateBookmark(int article, int page, String articleName, String pageName, String title){
		Bookmark res = getBookmark(article, page);
		if (res==null){
			// Create new Bookmark
			res = new Bookmark(getCurrentBookmarkIssue(), article, page, articleName, pageName, title);

			// Adding to the ORMLite foreign collection inserts the new row, so no separate create
			// call on the bookmark DAO is needed.
			ForeignCollection<Bookmark> bookmarks = getCurrentBookmarkIssue().getBookmarks();
			bookmarks.add(res);
			
			// Creating a bookmark does not fire onBookmarkAdded. Only the toggle click calls
			// performBookmarkAdded.
			_dbHelper.getBookmarkIssueDao().update(getCurrentBookmarkIssue());
		}
		else{
			res.setTitle(title);
			_dbHelper.getBookmarkDao().update(res);
		}
		
		updateUI();
		
		return(res);
	}

	public Bookmark createOrUpdateBookmark(String text){
		return createOrUpdateBookmark(_currentArticle, _currentPage, _currentArticleName, _currentPageName, text);
	}
	
	public void update(Bookmark bookmark){
		_dbHelper.getBookmarkDao().update(bookmark);
	}
	
	/**
	 * A null bookmark is allowed. It skips the database work, but the UI is still refreshed.
	 */
	public void remove(Bookmark bookmark){
		if (bookmark!=null){
			// Remove BookmarkIssue reference (if exists)
			ForeignCollection<Bookmark> bookmarks = getCurrentBookmarkIssue().getBookmarks();
			// The collection is only touched when it is non-empty. The DAO delete below runs
			// either way, so the row is removed even if the collection misses it.
			if (bookmarks!=null && bookmarks.size()>0){
				bookmarks.remove(bookmark);
				_dbHelper.getBookmarkIssueDao().update(getCurrentBookmarkIssue());
			}

			// Delete Bookmark from database
			_dbHelper.getBookmarkDao().delete(bookmark);
		}
		
		updateUI();
	}
	
	public void removeBookmark(int article, int page){
		Bookmark bookmark = this.getBookmark(article, page);
		this.remove(bookmark);
	}
	
	/**
	 * Returns a Bookmark object if one matching article and page has been found. If none has been found it returns null.
	 */
	public Bookmark getBookmark(int article, int page){
		Bookmark res = null;
		
		// Check this before iterating so the error names initialize. This is the same check
		// getCurrentBookmarkIssue makes.
		if (_currentBookmarkIssue == null){
			throw new RuntimeException("You should call initialize function first before using BookmarkManager.");
		}

		// Iterate overs all bookmarks to find the one matching requested article and page
		for (Bookmark bk : this.getCurrentBookmarkIssue().getBookmarks()){
			if (bk.getArticleId() == article && bk.getPageId() == page){
				res = bk;
				break;
			}
		}
		
		return(res);
	}
	
	/**
	 * Create or update a bookmark note on current page. Returns the created bookmark note.
	 * @param text text of the note
	 */
	public BookmarkNote createOrUpdateBookmarkNote(String text){
		return(createOrUpdateBookmarkNote(_currentArticle, _currentPage,  _currentArticleName, _currentPageName, "", text));
	}
	
	/**
	 * Create or update a bookmark note with note at specified article and page (which using magazine article and page number). Return the
	 * created bookmark note.
	 * @param articleId id of the article
	 * @param pageId id of the page
	 * @param text text of the note
	 */
	public BookmarkNote createOrUpdateBookmarkNote(int articleId, int pageId, String articleName, String pageName, String title, String text){
		// The collection is fetched before the lookup because both the create branch and the add
		// need it.
		ForeignCollection<BookmarkNote> bookmarkNotes = getCurrentBookmarkIssue().getBookmarkNotes();
		BookmarkNote res = getBookmarkNote(articleId, pageId);
		
		if (res == null){
			// Create new Bookmark
			res = new BookmarkNote(getCurrentBookmarkIssue(), articleId, pageId, articleName, pageName, title, text);
			
			bookmarkNotes.add(res);
			
			_dbHelper.getBookmarkIssueDao().update(getCurrentBookmarkIssue());
			
			// Only creation fires onBookmarkNoteAdded. Editing an existing note fires no listener
			// event.
			this.performBookmarkNoteAdded();
		}
		else{
			// Update Bookmark
			res.setTitle(title);
			res.setText(text);
			_dbHelper.getBookmarkNoteDao().update(res);
		}
		
		updateUI();
		
		return(res);
	}
	
	public void update(BookmarkNote bookmarkNote){
		_dbHelper.getBookmarkNoteDao().update(bookmarkNote);
	}
	
	private void updateUI(){
		if (_uiContext != null){
			// If the context is not an Activity, toggle states are not refreshed at all.
			if (_uiContext instanceof Activity){
				((Activity)_uiContext).runOnUiThread(new Runnable(){
	
					@Override
					public void run() {
						if (_bookmarkToggle != null){
							// Each toggle is checked when the current page has a bookmark or a
							// note. This runs on the UI thread because the check queries the
							// database.
							_bookmarkToggle.setChecked(getCurrentBookmark()!=null);
						}
						if (_bookmarkNoteToggle != null){
							_bookmarkNoteToggle.setChecked(getCurrentBookmarkNote()!=null);
						}
					}
					
				});
			}
		}
	}
	
	public ToggleButton getBookmarkButton(){
		// The application context is used for inflating. The view is built only once and cached,
		// so later calls return the same instance.
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (_bookmarkToggle == null){
			_bookmarkToggle = (ToggleButton)inflater.inflate(R.layout.bookmark_toggle, null);
			_bookmarkToggle.setOnTouchListener(ButtonUtils.getFilterTouchListener());
			
			_bookmarkToggle.setOnClickListener(new View.OnClickListener(){
	
				@Override
				public void onClick(View v) {
					// The toggle flips the bookmark state for the current page, set by isAtPage,
					// and then notifies the listener.
					Bookmark bk = getCurrentBookmark();
	
					if (bk==null){
						BookmarkManager.this.createOrUpdateBookmark("");
						BookmarkManager.this.performBookmarkAdded();
					}
					else{
						BookmarkManager.this.remove(bk);
						BookmarkManager.this.performBookmarRemoved();
					}
				}
			});
		}
		updateUI();
		
		return(_bookmarkToggle);
	}
	
	public ToggleButton getBookmarkNoteButton(){
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (_bookmarkNoteToggle == null){
			_bookmarkNoteToggle = (ToggleButton)inflater.inflate(R.layout.bookmarknote_toggle, null);
			_bookmarkNoteToggle.setOnTouchListener(ButtonUtils.getFilterTouchListener());
			
			_bookmarkNoteToggle.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The popup is created lazily. Reusing it needs refresh so that it shows the
					// current page's note.
					if (_popupNote == null){
						_popupNote = new BookmarkNoteComposerPopup(_uiContext);
					}
					else{
						_popupNote.refresh();
					}
					_popupNote.show(v);
					
					updateUI();
				}
			});
		}
		updateUI();
		
		return(_bookmarkNoteToggle);
	}
	
	public Button getShowBookmarksButton(){
		LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (_showBookmarks == null){
			_showBookmarks = (Button)inflater.inflate(R.layout.show_bookmarks, null);
			_showBookmarks.setOnTouchListener(ButtonUtils.getFilterTouchListener());
		
			_showBookmarks.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					BookmarkManager.this.showBookmarksList(v);
				}
			});
		}
		return(_showBookmarks);
	}
	
	public void remove(BookmarkNote bookmark){
		if (bookmark!=null){
			// Remove BookmarkIssue reference (if exists)
			ForeignCollection<BookmarkNote> bookmarks = getCurrentBookmarkIssue().getBookmarkNotes();
			if (bookmarks!=null && bookmarks.size()>0){
				bookmarks.remove(bookmark);
				_dbHelper.getBookmarkIssueDao().update(getCurrentBookmarkIssue());
			}
		
			_dbHelper.getBookmarkNoteDao().delete(bookmark);
			
			this.performBookmarkNoteRemoved();
		}
		updateUI();
	}
	
	public void removeAllBookmark(){
		// Copy into a list first, because remove() changes the foreign collection while we
		// iterate.
		List<Bookmark> bookmarks = new ArrayList<Bookmark>(getCurrentBookmarkIssue().getBookmarks());
		
		for (Bookmark bk : bookmarks){
			this.remove(bk);
		}
		
		updateUI();
	}
	
	public void removeBookmarkNote(int article, int page){
		BookmarkNote bookmark = this.getBookmarkNote(article, page);
		this.remove(bookmark);
	}
	
	public BookmarkNote getBookmarkNote(int article, int page){
		BookmarkNote res = null;
		
		if (_currentBookmarkIssue == null){
			throw new RuntimeException("You should call initialize function first before using BookmarkManager.");
		}
		
		// Iterate overs all bookmarks to find the one matching requested article and page
		for (BookmarkNote bkNote : this.getCurrentBookmarkIssue().getBookmarkNotes()){
			if (bkNote.getArticleId() == article && bkNote.getPageId() == page){
				res = bkNote;
				break;
			}
		}
		
		return(res);
	}
	
	/**
	 * Returns a {@link List} of all issues Id that has bookmarks
	 */
	public List<String> getIssuesIdWithBookmarks(){
		List<String> res = new ArrayList<String>();
		
		// This inner join yields one row per bookmark, so an issue id repeats once for each of its
		// bookmarks.
		String sql = "select BookmarkIssue.IssueId from BookmarkIssue, Bookmark where BookmarkIssue.IssueId == Bookmark.IssueId;";
		
		GenericRawResults<String[]> rawRes = _dbHelper.getBookmarkIssueDao().queryRaw(sql);
		
		for (String[] raw : rawRes){
			res.add(raw[0]);
		}
		
		return(res);
	}
	
	/**
	 * Returns a {@link List} of all issues Id that has bookmarks notes
	 */
	public List<String> getIssuesIdWithBookmarkNotes(){
		List<String> res = new ArrayList<String>();
		
		// As above, the ids repeat once per note. Only column 0 of each row is read.
		String sql = "select BookmarkIssue.IssueId from BookmarkIssue, BookmarkNote where BookmarkIssue.IssueId == BookmarkNote.IssueId;";
		
		GenericRawResults<String[]> rawRes = _dbHelper.getBookmarkIssueDao().queryRaw(sql);
		
		for (String[] raw : rawRes){
			res.add(raw[0]);
		}
		
		return(res);
	}
	
	/**
	 * Returns the bookmark issue representing specified issue Id.
	 * @param issueId id of the issue
	 * @return Returns the BookmarkIssue matching issueId or null if none has been found. If you called {@link #initialize(String)} on another issue, it won't return the current one.
	 */
	public BookmarkIssue getBookmarkIssue(String issueId){
		return(_dbHelper.getBookmarkIssueDao().getItemWithId(issueId));
	}
	
	/**
	 * Returns a Bookmark object if one matching current article and current page has been found. If none has been found it returns null.
	 */
	public Bookmark getCurrentBookmark(){
		return(getBookmark(_currentArticle, _currentPage));
	}
	
	public BookmarkNote getCurrentBookmarkNote(){
		return getBookmarkNote(_currentArticle, _currentPage);
	}
	
	public void removeCurrentBookmark(){
		remove(getCurrentBookmark());
	}
	
	public void removeCurrentBookmarkNote(){
		remove(getCurrentBookmarkNote());
	}
	
	public BookmarkIssue getCurrentBookmarkIssue(){
		if (_currentBookmarkIssue == null){
			throw new RuntimeException("You should call initialize function first before using BookmarkManager.");
		}
		return(_currentBookmarkIssue);
	}
	
	/**
	 * Page state starts at 0 and null names until the first call. The "current" lookups and the
	 * no-argument create methods all use these values.
	 */
	public void isAtPage(int articleId, int pageId, String articleName, String pageName){
		_currentArticle = articleId;
		_currentPage = pageId;
		_currentArticleName = articleName;
		_currentPageName = pageName;
		updateUI();
	}
	
	public void setBookmarkManagerListener(BookmarkManagerListener listener){
		_listener = listener;
	}
	
	public void onBookmarkItemSelected(BookmarkItem bk){
		if (_listener != null)
			_listener.onBookmarkItemSelected(bk);
	}
	
	public void showBookmarksList(View v){
		if (_popupBookmark == null){
			_popupBookmark = new BookmarkListPopup(_uiContext);
		}
		else{
			_popupBookmark.refresh();
		}
		_popupBookmark.show(v);
	}
	
	public void dismissPopups(){
		if (_popupBookmark!=null){
			_popupBookmark.dismiss();
		}
		if (_popupNote!=null){
			_popupNote.dismiss();
		}
	}
	
	public boolean isPopupShowing(){
		boolean isShowing = false;
		
		if (_popupBookmark!=null){
			isShowing = _popupBookmark.isShowing();
		}
		// Short-circuits here: the note popup is only checked when the list popup is not showing.
		if (!isShowing && _popupNote!=null){
			isShowing = _popupNote.isShowing();
		}
		
		return(isShowing);
	}
	
	/**
	 * This only reaches popups that already exist. Popups created later do not get the listener.
	 */
	public void setOnDismissListener(PopupWindow.OnDismissListener listener){
		if (_popupBookmark!=null){
			_popupBookmark.setOnDismissListener(listener);
		}
		if (_popupNote!=null){
			_popupNote.setOnDismissListener(listener);
		}
	}

	
	/* Listener for listener list to fire on events */
	
	public static interface BookmarkManagerListener{
		public void onBookmarkItemSelected(BookmarkItem bk);
	}
}
