/*
 * Builds a popup in code with two toggle tabs above a frame that stacks the bookmark list, the
 * note list and an empty message, of which only one is visible at a time. Both lists are backed by
 * fields that refresh refills from BookmarkManager's current issue. After refilling, the adapters
 * are notified and updateVisibility picks what to show from _showNotes and from which list is
 * empty. Tab clicks only switch _showNotes, while row clicks dismiss the popup before passing the
 * item to the manager.
 */
package com.ralvavan.dp.bookmarks;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkIssue;
import com.ralvavan.dp.bookmarks.model.BookmarkItem;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.adapter.AFGenAdapter;
import com.ralvavan.utils.widgets.ArrowPopup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Arrow popup listing the current issue's bookmarks and notes, one list at a time chosen with two
 * tabs. Tapping a row closes the popup and hands the item to BookmarkManager.onBookmarkItemSelected.
 */
public class BookmarkListPopup extends ArrowPopup {

    /**
     * Sizes in dip, converted to pixels for the device density in the constructor.
     */
    private static final int WIDTH_DIP = 300;
    private static final int HEIGHT_DIP = 320;

    private BookmarkManager _bookManager;
    /**
     * These instances are given to the adapters at construction; refresh clears and refills them
     * in place, so the adapters keep seeing the same lists.
     */
    private List<Bookmark> _bookmarkList = new ArrayList<Bookmark>();
    private List<BookmarkNote> _bookmarkNoteList = new ArrayList<BookmarkNote>();
    private AFGenAdapter<Bookmark> _bookmarkAdapter;
    private AFGenAdapter<BookmarkNote> _bookmarkNoteAdapter;
    private ToggleButton _bookmarkTab;
    private ToggleButton _noteTab;
    private ListView _bookmarkListView;
    private ListView _bookmarkNoteListView;
    private TextView _emptyView;
    /**
     * Starts false, so the bookmarks tab is shown first.
     */
    private boolean _showNotes = false;

    public BookmarkListPopup(Context context) {
        super(context);
        _bookManager = BookmarkManager.getInstance(context);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        // Rows draw white text.
        content.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        // A fixed height, so the list frame below the tabs gets whatever space the tabs leave.
        content.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(context, HEIGHT_DIP)));

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        _bookmarkTab = createTab(context, R.string.afdpbm_tab_bookmarks, false);
        _noteTab = createTab(context, R.string.afdpbm_tab_notes, true);
        // Width 0 with weight 1 on both tabs splits the row equally between them.
        tabs.addView(_bookmarkTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(_noteTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout lists = new FrameLayout(context);
        _bookmarkAdapter = new AFGenAdapter<Bookmark>(context, _bookmarkList, BookmarkListItem.class);
        _bookmarkListView = createList(context, _bookmarkAdapter);
        _bookmarkNoteAdapter = new AFGenAdapter<BookmarkNote>(context, _bookmarkNoteList, BookmarkNoteListItem.class);
        _bookmarkNoteListView = createList(context, _bookmarkNoteAdapter);
        _emptyView = new TextView(context);
        _emptyView.setText(R.string.afdpbm_list_empty);
        _emptyView.setTextColor(Color.LTGRAY);
        _emptyView.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lists.addView(_bookmarkListView, fill);
        lists.addView(_bookmarkNoteListView, new FrameLayout.LayoutParams(fill));
        lists.addView(_emptyView, new FrameLayout.LayoutParams(fill));
        // Height 0 with weight 1 makes the frame fill the rest of the fixed popup height under the
        // tabs.
        content.addView(lists, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        setContentView(content);
        setWidth(Pixels.convertDipsToPixels(context, WIDTH_DIP));

        // Fills the lists at construction; callers call refresh again when the issue's data
        // changes.
        refresh();
    }

    private ToggleButton createTab(Context context, int labelId, final boolean notes) {
        ToggleButton tab = new ToggleButton(context);
        String label = context.getString(labelId);
        tab.setText(label);
        // The same text on and off keeps the label fixed whatever the checked state.
        tab.setTextOn(label);
        tab.setTextOff(label);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click toggles the button's checked state by itself; updateVisibility then sets
                // both tabs again, so clicking the active tab leaves it checked.
                _showNotes = notes;
                updateVisibility();
            }
        });
        return tab;
    }

    private ListView createList(Context context, AFGenAdapter<?> adapter) {
        ListView list = new ListView(context);
        // A transparent cache hint keeps the list from drawing a solid color behind the rows on
        // the dark background while scrolling.
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Bookmark and BookmarkNote both extend BookmarkItem, so this cast lets one
                // listener serve both lists.
                BookmarkItem item = (BookmarkItem) parent.getItemAtPosition(position);
                // The popup is dismissed before the manager acts on the item.
                dismiss();
                _bookManager.onBookmarkItemSelected(item);
            }
        });
        return list;
    }

    /**
     * Reloads both lists from the manager's current issue (bookmarks sorted by article and page,
     * notes in stored order).
     */
    public void refresh() {
        _bookmarkList.clear();
        _bookmarkNoteList.clear();
        // While the manager isn't initialized, both lists stay empty and the empty message shows.
        if (_bookManager.isInitialized()) {
            BookmarkIssue issue = _bookManager.getCurrentBookmarkIssue();
            // The collections are null on an issue built with new, so each is checked before
            // copying.
            if (issue.getBookmarks() != null) {
                _bookmarkList.addAll(issue.getBookmarks());
                // Sorted by Bookmark.compareTo, by article and then page; notes keep their stored
                // order.
                Collections.sort(_bookmarkList);
            }
            if (issue.getBookmarkNotes() != null) {
                _bookmarkNoteList.addAll(issue.getBookmarkNotes());
            }
        }
        _bookmarkAdapter.notifyDataSetChanged();
        _bookmarkNoteAdapter.notifyDataSetChanged();
        updateVisibility();
    }

    private void updateVisibility() {
        _bookmarkTab.setChecked(!_showNotes);
        _noteTab.setChecked(_showNotes);
        // A list is visible only when its tab is active and it has rows; e.g. with the notes tab
        // active and 0 notes, both lists are gone and the empty message shows.
        _bookmarkListView.setVisibility(!_showNotes && !_bookmarkList.isEmpty() ? View.VISIBLE : View.GONE);
        _bookmarkNoteListView.setVisibility(_showNotes && !_bookmarkNoteList.isEmpty() ? View.VISIBLE : View.GONE);
        boolean empty = _showNotes ? _bookmarkNoteList.isEmpty() : _bookmarkList.isEmpty();
        _emptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
