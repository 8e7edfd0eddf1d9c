package com.ralvavan.dp.bookmarks.menubar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.BookmarkManager;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.widgets.RemoveableFrameLayout;

/**
 * 
 * Class that represent the bookmark bar containing the bookmark and
 * the note.
 * 
 * 
 */
@SuppressLint("ViewConstructor")
public class BookmarkBar extends RemoveableFrameLayout implements
		BookmarkManager.BookmarkItemListener {

	/**
	 * The bookmark image view
	 */
	private ImageView _bookmark;

	/**
	 * The bookmark note image view
	 */
	private ImageView _bookmarkNote;

	/**
	 * The bookmark manager associated with the bookmark bar
	 */
	private BookmarkManager _bookmarkManager;

	/**
	 * The bookmark bar manager associated with the bookmark bar
	 */
	private BookmarkBarAnimationManager _bookmarkBarAnimationManager;

	/**
	 * Set only in onSizeChanged; until the first layout it is zero and the computed positions are
	 * negative.
	 */
	private int _barWidth;

	private int _bookmarkX;
	private int _bookmarkY;

	private int _noteX;
	private int _noteY;

	/**
	 * Horizontal gap that slides the note under the bookmark when no bookmark is active.
	 */
	private int _offsetX;
	private int _offsetY;

	private int _barHeight;
	
	private Context _context;

	/**
	 * Default constructor with the context and the offset used as y of
	 * the bar to put it
	 * 
	 * @param context
	 *            the context
	 * @param offSetY
	 *            offset y of the bookmark bar
	 */
	public BookmarkBar(Context context, int offSetY) {
		super(context);

		_context = context;
		
		// The offset is given in dips and kept in pixels.
		_offsetY = Pixels.convertDipsToPixels(_context, offSetY);

		_bookmarkBarAnimationManager = new BookmarkBarAnimationManager(this);

		// The manager is shared, so building a new bar replaces the item listener set by any
		// earlier bar.
		_bookmarkManager = BookmarkManager.getInstance(context);
		_bookmarkManager.setBookmarkItemListener(this);
		
		buildUI();
	}

	private void buildUI() {

		int paddingLR = Pixels.convertDipsToPixels(getContext(), 5);

		_bookmark = new ImageView(_context);
		_bookmark.setImageResource(R.drawable.afdpbm_ic_bookmark);
		_bookmark.setPadding(paddingLR, 0, paddingLR, 0);
		LayoutParams bookmarkParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);

		_bookmarkNote = new ImageView(_context);
		_bookmarkNote.setImageResource(R.drawable.afdpbm_ic_post_it);
		_bookmarkNote.setPadding(paddingLR, 0, paddingLR, 0);
		LayoutParams noteParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY);

		// These measure specs are raw layout constants, not MeasureSpec values; the heights read
		// below depend on that.
		_bookmark.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		_bookmark.invalidate();
		_bookmarkNote.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		_bookmarkNote.invalidate();

		// Twice the taller icon, leaving room below the icons for the animations to move them
		// down.
		_barHeight = Math.max(_bookmark.getMeasuredHeight(),
				_bookmarkNote.getMeasuredHeight()) * 2;

		FrameLayout.LayoutParams paramsBookmarkBar = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, _barHeight, Gravity.NO_GRAVITY);
		this.setLayoutParams(paramsBookmarkBar);
		_bookmark.setLayoutParams(bookmarkParams);
		_bookmarkNote.setLayoutParams(noteParams);

		addView(_bookmark);
		addView(_bookmarkNote);
	}

	/**
	 * Method that initializes the positions of the bookmark and the note.
	 * 
	 * @param addOffsetY
	 *            defines if the offset Y have to be taken into account or not
	 */
	public void initBookmarkBar(boolean addOffsetY) {

		_bookmark.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		_bookmark.invalidate();
		_bookmarkNote.measure(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		_bookmarkNote.invalidate();

		// The bookmark sits at the right edge with a 5 pixel gap; the note sits just to its left.
		_bookmarkX = _barWidth
				- (_bookmark.getMeasuredWidth() + 5);
		_noteX = _barWidth
				- (_bookmark.getMeasuredWidth() + 5 + _bookmarkNote
						.getMeasuredWidth());

		_bookmarkY = 0;
		_noteY = 0;

		// Reduces to the note's width: with a 40 pixel note the inactive note is pushed 40 pixels
		// right, into the bookmark's place.
		_offsetX = _bookmarkX
				+ _bookmark.getMeasuredWidth()
				- (_noteX + _bookmarkNote.getMeasuredWidth());

		FrameLayout.LayoutParams barParams = (LayoutParams) this.getLayoutParams();
		// Clear the top margin first so that repeated calls never stack the offset.
		barParams.setMargins(0, 0, 0, 0);
		if(addOffsetY){
			barParams.setMargins(0, _offsetY, 0, 0);
		}
		this.setLayoutParams(barParams);

		updateBookmarkPosition();
		// The note is placed beside the bookmark only when a current bookmark exists.
		updateNotePosition(_bookmarkManager.getCurrentBookmark() != null);

		this.requestLayout();
		this.invalidate();

		// Layout changes invalidate any running animation, so every animation is reset after the
		// views move.
		resetAnimations();
	}

	/**
	 * Method that updates the position of the bookmark
	 */
	public void updateBookmarkPosition() {
		LayoutParams bookmarkParams = (LayoutParams) _bookmark
				.getLayoutParams();
		bookmarkParams.setMargins(_bookmarkX, _bookmarkY, 0, 0);
		_bookmark.setLayoutParams(bookmarkParams);
	}
	
	/**
	 * Method that updates the position of the note
	 * 
	 * @param isBookmarkActivated
	 *            defines if the bookmark is activated or not
	 */
	public void updateNotePosition(boolean isBookmarkActivated) {
		// Margins are relative to the bar's left edge because the children have NO_GRAVITY.
		LayoutParams noteParams = (LayoutParams) _bookmarkNote.getLayoutParams();
		
		if (isBookmarkActivated) {
			noteParams.setMargins(_noteX, _noteY, 0, 0);
		} else
			noteParams.setMargins(_noteX + _offsetX, _noteY, 0, 0);

		_bookmarkNote.setLayoutParams(noteParams);
	}

	/**
	 * Method use to update the visibility of the bookmark according
	 * to the bookmark manager state
	 */
	public void updateBookmarkVisibility() {
		// Follows the manager's current state, not a caller's flag.
		if (_bookmarkManager.getCurrentBookmark() != null) {
			_bookmark.setVisibility(VISIBLE);
		} else {
			_bookmark.setVisibility(INVISIBLE);
		}
	}

	/**
	 * Method use to update the visibility of the bookmark and the note
	 * according to the bookmark manager
	 */
	public void updateBookmarkBarVisibility() {
		updateBookmarkVisibility();
		updateNoteVisibility();
	}

	/**
	 * Method use to update the visibility of the note
	 * according to the bookmark manager
	 */
	public void updateNoteVisibility() {
		if (_bookmarkManager.getCurrentBookmarkNote() != null)
			_bookmarkNote.setVisibility(VISIBLE);
		else
			_bookmarkNote.setVisibility(INVISIBLE);
	}

	/**
	 * Method use to update the visibility of the bookmark
	 * 
	 * @param isBookmarkActivated
	 *            defines if the bookmark is activated or not
	 */
	public void updateBookmarkVisibility(boolean isBookmarkActivated) {
		if (isBookmarkActivated)
			_bookmark.setVisibility(VISIBLE);
		else
			_bookmark.setVisibility(INVISIBLE);
	}

	/**
	 * Method use to update the visibility of the note
	 * 
	 * @param isNoteActivated
	 *            defines if the note is activated or not
	 */
	public void updateNoteVisibility(boolean isNoteActivated) {
		if (isNoteActivated)
			_bookmarkNote.setVisibility(VISIBLE);
		else
			_bookmarkNote.setVisibility(INVISIBLE);
	}

	/**
	 * Method use to update the visibility of the bookmark
	 * and the note
	 * 
	 * @param isBookmarkActivated
	 *            defines if the bookmark is activated or not
	 * @param isNoteActivated
	 *            defines if the note is activated or not
	 */
	public void updateBookmarkBarVisibility(boolean isBookmarkActivated,
			boolean isNoteActivated) {
		updateBookmarkVisibility(isBookmarkActivated);
		updateNoteVisibility(isNoteActivated);
	}

	/**
	 * Returns the bookmark image view
	 * 
	 * @return the bookmark
	 */
	public ImageView getBookmark() {
		return _bookmark;
	}

	/**
	 * Sets the bookmark image view
	 * 
	 * @param bookmark
	 *            the bookmark
	 */
	public void setBookmark(ImageView bookmark) {
		this._bookmark = bookmark;
	}

	/**
	 * Returns the note image view
	 * 
	 * @return the note
	 */
	public ImageView getBookmarkNote() {
		return _bookmarkNote;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Every resize recomputes positions without the Y offset and cancels running animations.
		_barWidth = w;
		initBookmarkBar(false);
	}

	/**
	 * Returns the offset y of the bookmark bar
	 * 
	 * @return the offsetY
	 */
	public int getOffsetY() {
		return _offsetY;
	}

	/**
	 * Returns the offset x of the bookmark bar
	 * 
	 * @return the offsetX
	 */
	public int getOffsetX() {
		return _offsetX;
	}

	public BookmarkBarAnimationManager getBookmarkBarManager() {
		return _bookmarkBarAnimationManager;
	}

	public void setBookmarkBarManager(BookmarkBarAnimationManager bookmarkBarAnimationManager) {
		this._bookmarkBarAnimationManager = bookmarkBarAnimationManager;
	}

	public void showBookmark(BookmarkNote bookmarkNote) {
		_bookmarkBarAnimationManager.showBookmark(bookmarkNote);
	}

	public void hideBookmark(BookmarkNote bookmarkNote) {
		_bookmarkBarAnimationManager.hideBookmark(bookmarkNote);
	}

	public void showNote(Bookmark bookmark) {
		_bookmarkBarAnimationManager.showNote(bookmark);
	}

	public void hideNote(Bookmark bookmark) {
		_bookmarkBarAnimationManager.hideNote(bookmark);
	}

	public void moveBookmarkBarDown() {
		_bookmarkBarAnimationManager.moveBookmarkBarDown();
	}

	public void cancelRemovingBookmarkBar() {
		_bookmarkBarAnimationManager.cancelRemovingBookmark();
	}

	public void removeBookmarkBarAfter(int hideBookmarkDisplayDelay) {
		_bookmarkBarAnimationManager.removeBookmarkBarAfter(hideBookmarkDisplayDelay);
	}

	/**
	 * Listener callbacks only pass the change on to the animation manager; visibility changes come
	 * from there.
	 */
	@Override
	public void onBookmarkAdded(BookmarkNote bookmarkNote) {
		this.showBookmark(bookmarkNote);
	}

	@Override
	public void onBookmarkNoteAdded(Bookmark bookmark) {
		this.showNote(bookmark);
	}

	@Override
	public void onBookmarkRemoved(BookmarkNote bookmarkNote) {
		this.hideBookmark(bookmarkNote);
	}

	@Override
	public void onBookmarkNoteRemoved(Bookmark bookmark) {
		this.hideNote(bookmark);
	}
	
	private void resetAnimations(){
		_bookmarkBarAnimationManager.resetAnimations();
	}
}
