/*
 * Demo screen that drives the shared BookmarkManager. It initializes the manager and reports the
 * current article and page taken from two seek bars. Two buttons open the bookmark list and a note
 * composer popup. When a bookmark is picked, the manager's listener moves both seek bars to it,
 * and their progress listeners then report that position back to the manager. The manager's own
 * bookmark button is added to the layout at the end.
 */
package com.ralvavan.dp.bookmarks;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.model.BookmarkItem;
import com.ralvavan.utils.Pixels;

public class AFBookmarkManagerActivity extends Activity {
    
    private SeekBar _seekBar;
    private SeekBar _seekBarArticle;

    /**
     * Set in onCreate: the base context, and so the resources, are not attached while the fields
     * are initialized.
     */
    private int POPUP_WIDTH;
    private int _articleId = 0;
    private int _pageId = 0;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate, because the conversion needs this activity as its
        // context.
        POPUP_WIDTH = Pixels.convertDipsToPixels(this, 300);
        setContentView(R.layout.main);
        // Every listener below captures this one local reference, so all of them report to and
        // read from the same manager.
        final BookmarkManager bookManager = BookmarkManager.getInstance(this);
        bookManager.initialize("toto");
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.main, null);
        // Reports a starting position of article 0, page 0 before any seek bar moves, passing each
        // id both as an int and as its decimal string.
        bookManager.isAtPage(0, 0, "0", "0");
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                bookManager.showBookmarksList(v);
                
            }
        });
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // A new popup is built on each click, given POPUP_WIDTH and shown from the clicked
                // view.
                BookmarkNoteComposerPopup popup = new BookmarkNoteComposerPopup(AFBookmarkManagerActivity.this);
                popup.setWidth(POPUP_WIDTH);
                popup.show(v);
            }
        });
        _seekBar = (SeekBar) findViewById(R.id.seekBar);
        _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the page part changes here; the article id last set by the other bar is
                // reused. For example, with the article bar at 3 and the page bar moved to 7, this
                // reports (3, 7, "3", "7").
                _pageId = progress;
                bookManager.isAtPage(_articleId, _pageId, Integer.toString(_articleId), Integer.toString(_pageId));
            }
        });
        
        _seekBarArticle = (SeekBar) findViewById(R.id.seekBar1);
        _seekBarArticle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                
            }
            
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirror of the page bar: the article changes and the last page id is kept.
                _articleId = progress;
                bookManager.isAtPage(_articleId, _pageId, Integer.toString(_articleId), Integer.toString(_pageId));
            }
        });

        bookManager.setBookmarkManagerListener(new BookmarkManager.BookmarkManagerListener() {
            
            @Override
            public void onBookmarkItemSelected(BookmarkItem bookmark) {
                // Setting progress in code fires onProgressChanged with fromUser false when the
                // value changes. The first call reports the new article with the old page, and the
                // second reports the bookmark's full position.
                _seekBarArticle.setProgress(bookmark.getArticleId());
                _seekBar.setProgress(bookmark.getPageId());
                
            }
        });
        LinearLayout layout = (LinearLayout) findViewById(R.id.linearLayout1);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The view comes from the manager and is added to linearLayout1 at wrap_content size in
        // both directions.
        layout.addView(bookManager.getBookmarkButton(), params);
    }

}
