/*
 * Renders one bookmark note as a vertical row of a list: a date line, a header naming the title or
 * article and the page, and up to three lines of note text. buildUI creates the three TextViews
 * once, at construction. updateModel refills them from a BookmarkNote each time it is called.
 */
package com.ralvavan.dp.bookmarks;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFItemOptimized;

public class BookmarkNoteListItem extends AFItemOptimized<BookmarkNote> {

	private TextView _articleTextView;
	private TextView _dateTextView;
	private TextView _noteView;

	/**
	 * The field initializer runs after super(context) has returned, so getContext() is already
	 * usable here.
	 */
	private final int DIP_10_PX = Pixels.convertDipsToPixels(getContext(), 10);

	public BookmarkNoteListItem(Context context) {
		super(context);
		buildUI();
	}

	@Override
	public void updateModel(BookmarkNote bookmarkNote) {
		String articleTxt = "";
		String title = bookmarkNote.getTitle();
		// A non-empty title replaces the article part. For example, with no title, article name
		// "Intro" and page name "3", the header reads as the Article string, ": Intro ", then the
		// Page string and ": 3". If the article name is also empty, only the page part remains.
		if (title == null || title.equals("")) {
			if (!TextUtils.isEmpty(bookmarkNote.getArticleName())) {
				articleTxt = getContext().getString(R.string.Article) + ": " + bookmarkNote.getArticleName() + " ";
			}
		} else {
			articleTxt = title + " ";
		}

		String pageTxt = getContext().getString(R.string.Page) + ": " + bookmarkNote.getPageName();

		_articleTextView.setText(articleTxt + pageTxt);

		// A null note text leaves the note view as it was, with no clearing.
		if (bookmarkNote.getText() != null) {
			_noteView.setText(bookmarkNote.getText());
		}

		_dateTextView.setText(bookmarkNote.getDate().toLocaleString());
	}

	protected void buildUI() {
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Padding is 10dp on the left, top and bottom and 0 on the right; each TextView adds its
		// own 10dp right padding instead.
		setPadding(DIP_10_PX, DIP_10_PX, 0, DIP_10_PX);
		this.setLayoutParams(layoutParams);
		this.setOrientation(LinearLayout.VERTICAL);

		// The pressed state set comes first because the first matching set wins, and the empty set
		// matches every state. Reversing them would keep the text white even when pressed.
		int[][] states = new int[][] { new int[] { android.R.attr.state_pressed }, new int[] {} };

		int[] colors = new int[] { Color.LTGRAY, Color.WHITE };

		ColorStateList colorState = new ColorStateList(states, colors);

		_articleTextView = new TextView(getContext());
		_articleTextView.setMaxLines(3);
		_articleTextView.setGravity(Gravity.TOP);
		_articleTextView.setTextSize(16);
		_articleTextView.setPadding(0, 0, DIP_10_PX, 0);
		_articleTextView.setTextColor(colorState);

		_dateTextView = new TextView(getContext());
		_dateTextView.setMaxLines(3);
		_dateTextView.setGravity(Gravity.RIGHT);
		_dateTextView.setTextSize(12);
		_dateTextView.setPadding(0, 0, DIP_10_PX, DIP_10_PX);
		_dateTextView.setTextColor(colorState);
		_articleTextView.setEllipsize(TruncateAt.END);

		_noteView = new TextView(getContext());
		_noteView.setMaxLines(3);
		_noteView.setTextSize(12);
		_noteView.setGravity(Gravity.LEFT);
		_noteView.setPadding(0, 0, DIP_10_PX, 0);
		_noteView.setEllipsize(TruncateAt.END);
		_noteView.setTextColor(colorState);

		LinearLayout.LayoutParams paramsTextViewNum = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		_articleTextView.setLayoutParams(paramsTextViewNum);

		LinearLayout.LayoutParams paramsTextViewNum2 = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 gives the note view any leftover vertical space in the row.
		paramsTextViewNum2.weight = 1;
		_noteView.setLayoutParams(paramsTextViewNum2);

		// Children are added in this order, so the date sits above the header and the note comes
		// last.
		addView(_dateTextView);
		addView(_articleTextView);
		addView(_noteView);
	}
}
