/*
 * Shows the bookmarks and bookmark notes of the manager's current issue in two gesture list views
 * held in a ViewFlipper, switched by toggle buttons in a radio group. onCreate builds the views,
 * adapters, animations and one shared gesture listener, then loads the issue through
 * setBookmarkIssue. A left or right swipe slides a row out and shrinks it, then removeBookmark
 * drops it from the shown list and asks the manager to delete it on a background thread. A single
 * tap hands the item to the manager and closes the screen. Every finish plays a slide exit
 * transition.
 */
package com.ralvavan.dp.bookmarks;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkIssue;
import com.ralvavan.dp.bookmarks.model.BookmarkItem;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.adapter.AFGenAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This Class allows to display the list of an issue user
 * bookmarks and bookmark notes
 */
public class BookmarkListActivity extends Activity {

    /** RadioGroup onCheckedChangeListener - Used to check only on toggleButton */
	private static final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
		// Makes the toggles act like radio buttons: on each check change, every child is set
		// checked only if its id equals the checked id i. Any child of the group that is not a
		// ToggleButton would fail the cast.
		public void onCheckedChanged(RadioGroup radioGroup, int i) {
			for (int j = 0; j < radioGroup.getChildCount(); j++) {
			    ToggleButton view = (ToggleButton) radioGroup.getChildAt(j);
				view.setChecked(view.getId() == i);
			}
		}
	};

	/** list of bookmark */
	private List<Bookmark> _bookmarkList;
	/** list of bookmark note */
	private List<BookmarkNote> _bookmarkNoteList;
	
	/** bookmark listView */
	private GestureListView _bookmarksListView;
	/** bookmark note listView */
	private GestureListView _bookmarkNotesListView;

	/** bookmark genAdapter */
    private AFGenAdapter<Bookmark> _bookmarkAdapter;
    /** bookmark note genAdapter */
    private AFGenAdapter<BookmarkNote> _bookmarkNoteAdapter;

    /** ViewFlipper to handle trasition between bookmark and bookmark note */
	private ViewFlipper _viewFlipper;
	/**
	 * Platform fade-in and fade-out used by the flipper when it switches between the two lists.
	 */
	Animation _animationIn, _animationOut;

	/** bookmarkIssue to display */
	private BookmarkIssue _bookmarkIssue;
	
	/** bkManager to handle bookmarks */
	private BookmarkManager _bkManager;

	/**
	 * The lists exist from construction so the adapters built in onCreate can hold them; later
	 * loads clear and refill these same instances rather than replacing them.
	 */
	public BookmarkListActivity() {
		_bookmarkList = new ArrayList<Bookmark>();
        _bookmarkNoteList = new ArrayList<BookmarkNote>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookmarklist);

		RadioGroup radGroup = (RadioGroup) findViewById(R.id.toggleGroup);
		radGroup.setOnCheckedChangeListener(ToggleListener);
		// The bookmark toggle starts checked; onToggle moves the flipper forward only for the note
		// toggle and back for any other.
		radGroup.check(R.id.toggleBookmark);
		
		for (int i = 0; i < radGroup.getChildCount(); i++) {
			ToggleButton button = (ToggleButton) radGroup.getChildAt(i);
			// Clicks go through onToggle, which both checks the group and moves the flipper.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onToggle(v);
				}
			});
		}
		
		_bookmarksListView = (GestureListView) findViewById(R.id.bookmarkListView);
		_bookmarksListView.setCacheColorHint(Color.TRANSPARENT);
		_bookmarksListView.setSelector(android.R.color.transparent); // default
		                                                             // backgroud
		_bookmarkAdapter = new AFGenAdapter<Bookmark>(this, _bookmarkList, BookmarkListItem.class);
		_bookmarksListView.setAdapter(_bookmarkAdapter);
		
		_bookmarkNotesListView = (GestureListView) findViewById(R.id.bookmarkNoteListView);
        _bookmarkNotesListView.setCacheColorHint(Color.TRANSPARENT);
        _bookmarkNotesListView.setSelector(android.R.color.transparent); // default backgroud
        _bookmarkNoteAdapter = new AFGenAdapter<BookmarkNote>(this, _bookmarkNoteList, BookmarkNoteListItem.class);
        _bookmarkNotesListView.setAdapter(_bookmarkNoteAdapter);
		
		//Initialize AnimationSet
		final AnimationSet set = new AnimationSet(true);

		//Set ListView Animation
		Animation in;
		in = new AlphaAnimation(0.0f, 1.0f);
		// Rows fade in over 50 ms while the translate below slides each row down from one own
		// height above its place over 100 ms.
		in.setDuration(50);
		set.addAnimation(in);

	    in = new TranslateAnimation(
	    		   Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
	    		   Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
    		);
	    	in.setDuration(100);
	    	set.addAnimation(in);
	    	
		//Initialize LayoutAnimationController
		LayoutAnimationController controller =
		    	   new LayoutAnimationController(set, 0.5f);
		
		// The same controller is set on the bookmark list and on the enclosing frame; the note
		// list is given none of its own.
		_bookmarksListView.setLayoutAnimation(controller);
		FrameLayout frame = (FrameLayout)findViewById(R.id.bookmarkFrameLayout);
		frame.setLayoutAnimation(controller);   
		
		//Initialize ViewFlipper
		_viewFlipper = (ViewFlipper) findViewById(R.id.flip);
		_animationIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		_animationOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		_viewFlipper.setInAnimation(_animationIn);
		_viewFlipper.setOutAnimation(_animationOut);
		
		//Initialize Manager
		_bkManager = BookmarkManager.getInstance(BookmarkListActivity.this);
		
		// One listener instance serves both list views, so its state and callbacks apply to
		// whichever list raised the gesture.
		GestureListView.OnItemSimpleGestureListener simpleListener = new GestureListView.OnItemSimpleGestureListener() {
		    
		    // Shared by both list views, so only one swipe removal can run at a time across both
		    // lists; cleared when the shrink animation ends or its row is detached.
		    boolean animationStart = false;
		    
            @Override
            public void onSwipped(Object sender, Object item, int position, GestureListView.SwipeDirection direction) {
                final Object bkItem = item;
                final View senderView = (View)sender;
                
                AnimationSet set = new AnimationSet(true);
                boolean remove = false;
                // While a removal runs, remove stays false, so further swipes start nothing.
                if (!animationStart)
                {
                    // Right uses the platform slide_out_right stretched to 600 ms; left slides the
                    // row a full parent width to the left over 600 ms with an accelerating curve.
                    if (GestureListView.SwipeDirection.RIGHT == direction)
                    {
                        Animation anim = AnimationUtils.loadAnimation(BookmarkListActivity.this, android.R.anim.slide_out_right);
                        anim.setDuration(600);
                        set.addAnimation(anim);
                        remove = true;
                    }
                    else if (GestureListView.SwipeDirection.LEFT == direction)
                    {
                        Animation outtoLeft = new TranslateAnimation(
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
                                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
                        );
                        outtoLeft.setInterpolator(new AccelerateInterpolator());
                        outtoLeft.setDuration(600);
                                                      
                        set.addAnimation(outtoLeft);
                        remove = true;
                    }
                }
                
                // Any direction other than LEFT or RIGHT leaves remove false and the row
                // untouched.
                if (remove && senderView != null)
                {
                    senderView.startAnimation(set);
                    // Shrinks the row height before removing the item
                    final AnimationMultiple animLayout = new AnimationMultiple(senderView.getHeight(), 1, 500);
                    animLayout
                            .addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {
                                
                                @Override
                                public void onAnimationMultipleStarted(Object sender) {
                                }

                                @Override
                                public void onAnimationMultipleChanged(Object sender, float[] values) {

                                    try {
                                        // If the row is no longer attached, the shrink is stopped
                                        // and the shared lock is released.
                                        if (senderView != null
                                                && senderView.getParent() != null) {
                                            senderView.setLayoutParams(new AbsListView.LayoutParams(
                                                    AbsListView.LayoutParams.MATCH_PARENT, (int)values[0]));
                                            senderView.getParent().requestLayout();
                                            // The bookmark list's parent is relaid out as well,
                                            // even when the row belongs to the note list.
                                            _bookmarksListView.getParent().requestLayout();
                                        }
                                        else {
                                            animationStart = false;
                                            animLayout.stopAnimation();
                                        }
                                         
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationMultipleEnded(Object sender) {
                                    try {
                                        // The row goes back to wrap_content before its item is
                                        // removed, so the view does not keep the shrunken height.
                                        senderView.setLayoutParams(new AbsListView.LayoutParams(
                                                AbsListView.LayoutParams.MATCH_PARENT,
                                                AbsListView.LayoutParams.WRAP_CONTENT));
                                        // Removal can finish the activity when a list empties; the
                                        // lock is cleared afterwards either way.
                                        removeBookmark(bkItem);
                                        animationStart = false;
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                @Override
                                public void onAnimationMultipleStopped(Object sender) {}
                            });
                    // The lock is set once the listener is attached and just before the animation
                    // starts.
                    animationStart = true;
                    animLayout.startAnimation();
                }
            }
            
            @Override
            public void onSingleTap(Object sender, Object item, int position) {
                // The tapped item is passed to the manager, then the list screen closes.
                _bkManager.onBookmarkItemSelected((BookmarkItem) item);
                finish();
            }
        };
		
		_bookmarksListView.setOnItemSimpleGestureListener(simpleListener);
		_bookmarkNotesListView.setOnItemSimpleGestureListener(simpleListener);
		
		// Loads whichever issue the manager holds when this screen is created.
		BookmarkIssue currentBookmarkIssue = _bkManager.getCurrentBookmarkIssue();
		setBookmarkIssue(currentBookmarkIssue);
	}

	/**
	 * A click on the toggle that is already checked only keeps it checked, so the flipper does not
	 * move. Otherwise the group is checked, ToggleListener unchecks the others, and the flipper
	 * moves forward for the note toggle and back for any other.
	 */
	public void onToggle(View view) {
		RadioGroup radioGroup = (RadioGroup) view.getParent();
		if (radioGroup.getCheckedRadioButtonId() == view.getId()) {
			((ToggleButton) view).setChecked(true);
		} else {
			radioGroup.check(view.getId());
			if (view.getId() == R.id.toggleNote) {
				_viewFlipper.showNext();
			} else {
				_viewFlipper.showPrevious();
			}
		}
	}

	/**
	 * Allows to affect bookmarkissue
	 * @param bookmarkIssue
	 */
	public void setBookmarkIssue(final BookmarkIssue bookmarkIssue) {
	    // Stored before the task starts, because the background work reads this field.
	    _bookmarkIssue = bookmarkIssue;
		// Copies are filled and sorted on a background thread; the lists the adapters reference
		// are refilled and the adapters told in onPostExecute, on the UI thread.
		AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
			private final List<Bookmark> _bookmarks = new ArrayList<Bookmark>();
			private final List<BookmarkNote> _bookmarkNotes = new ArrayList<BookmarkNote>();

			@Override
			protected Integer doInBackground(Integer... params) {
				// With a null issue both copies stay empty, so the shown lists are emptied and
				// both list views hidden.
				if (bookmarkIssue != null) {
					_bookmarks.addAll(_bookmarkIssue.getBookmarks());
					_bookmarkNotes.addAll(_bookmarkIssue.getBookmarkNotes());
					//Sort bookmark
					Collections.sort(_bookmarks);
				}
				return null;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
                //Clear all list
			    _bookmarkList.clear();
			    _bookmarkNoteList.clear();
			    _bookmarkList.addAll(_bookmarks);
			    _bookmarkNoteList.addAll(_bookmarkNotes);
                _bookmarkAdapter.notifyDataSetChanged();
				_bookmarkNoteAdapter.notifyDataSetChanged();
				// An empty list is set INVISIBLE, so it keeps its space in the layout.
				if (_bookmarkList.size() == 0) {
					_bookmarksListView.setVisibility(View.INVISIBLE);
				}
				else {
					_bookmarksListView.setVisibility(View.VISIBLE);

				}
				if (_bookmarkNoteList.size() == 0) {
					_bookmarkNotesListView.setVisibility(View.INVISIBLE);
				}
				else {
					_bookmarkNotesListView.setVisibility(View.VISIBLE);

				}
			}
		};
		task.execute();
	}
	
	/**
	 * Used to remove a bookmark/Bookmarknote from ListView and from model
	 * @param bkItem
	 */
	private void removeBookmark(final Object bkItem) {
        
        // The shown list is changed first. Emptying either list closes the activity, even if the
        // other list still has items.
        if (bkItem != null) {
            if (bkItem instanceof Bookmark) {
                _bookmarkList.remove(bkItem);
                _bookmarkAdapter.notifyDataSetInvalidated();
                if (_bookmarkList.size() == 0)
                    finish();
            } else {
                _bookmarkNoteList.remove(bkItem);
                _bookmarkNoteAdapter.notifyDataSetInvalidated();
                if (_bookmarkNoteList.size() == 0)
                    finish();
            }
        }

        // The manager's removal runs off the UI thread after the view is already updated. Anything
        // that is not a Bookmark is cast to BookmarkNote.
        AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {
            @Override
            protected Integer doInBackground(Integer... params) {
                if (bkItem != null) {
                    if (bkItem instanceof Bookmark) {
                        _bkManager.remove((Bookmark) bkItem);
                    } else {
                        _bkManager.remove((BookmarkNote) bkItem);
                    }
                }
                
                return null;
            }
        };
        task.execute();
    }
	
	/**
	 * Close the activity on clikced the closed button
	 * @param v
	 */
	public void close(View v) {
		finish();
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public void finish() {
        // Replaces the default exit transition with no enter animation and slide_right_to_left for
        // this screen; close, taps and emptied lists all end here.
        super.finish();
        overridePendingTransition(0, R.anim.slide_right_to_left);
    }
}
