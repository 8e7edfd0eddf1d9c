/*
 * Each test starts from a fresh process state: setUp clears the manager and database singletons
 * and builds a plain Activity whose LinearLayout holds the manager's toggles the way the reader's
 * menu would. Clicks go through the real buttons and popup views, idle() then runs what they
 * posted to the main looper, and results are read back both through the manager and through DAO
 * row counts. closeApp between steps shows what survives in the database alone, and listScreen
 * polls until the list screen, which fills itself in the background, is ready.
 */
package com.ralvavan.dp.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.j256.ormlite.dao.DaoManager;
import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.database.DatabaseHelper;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkItem;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bookmarks and notes of an issue through BookmarkManager (its toggles and note composer, as the
 * reader's menu holds them), stored in DatabaseHelper's database, and the two list screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    /**
     * The host activity for the toggles and popups; a new one is built for each test.
     */
    private Activity _activity;
    /**
     * The toggles are added here so they sit in the activity's window when clicked.
     */
    private LinearLayout _menu;

    @Before
    public void setUp() throws Exception {
        // Runs first so that the manager and helper left by an earlier test are not reused.
        closeApp();
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
        _menu = new LinearLayout(_activity);
        _activity.setContentView(_menu);
    }

    /**
     * Forgets the manager and the database helper, as a new start of the app does (they are
     * process-wide singletons).
     */
    public static void closeApp() throws Exception {
        // The manager is released through its own method; the helper has its static fields read
        // and cleared by reflection.
        BookmarkManager.releaseInstance();
        Field instance = DatabaseHelper.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        DatabaseHelper helper = (DatabaseHelper) instance.get(null);
        if (helper != null) {
            // The open helper is closed before its field is nulled so its database connection is
            // not left open.
            helper.close();
        }
        // These names must match DatabaseHelper's static fields: a rename makes getDeclaredField
        // throw NoSuchFieldException and every test fail in setUp.
        for (String name : new String[] { "_instance", "_bookmarkDao", "_bookmarkNoteDao", "_bookmarkIssueDao" }) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // ORMLite's DaoManager caches DAOs per connection source; clearing it lets the next helper
        // build DAOs over its own connection.
        DaoManager.clearCache();
    }

    /**
     * initialize selects the issue that later lookups and saves apply to; the instance is the
     * shared singleton.
     */
    private BookmarkManager manager(String issueId) {
        BookmarkManager manager = BookmarkManager.getInstance(_activity);
        manager.initialize(issueId);
        return manager;
    }

    private static void idle() {
        // Runs the tasks already queued on the main looper, such as work a click posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup window last shown, with its views. */
    private static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails with this message when no popup was ever shown, and the next check fails when one
        // was shown and then dismissed.
        assertNotNull("no popup shown", window);
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    @Test
    public void theToggleBookmarksTheCurrentPageOnlyAndRemovesIt() throws Exception {
        BookmarkManager manager = manager("issue-1");
        final List<String> events = new ArrayList<String>();
        manager.setBookmarkItemListener(new BookmarkManager.BookmarkItemListener() {
            public void onBookmarkAdded(BookmarkNote note) { events.add("added"); }
            public void onBookmarkRemoved(BookmarkNote note) { events.add("removed"); }
            public void onBookmarkNoteAdded(Bookmark bk) { events.add("note added"); }
            public void onBookmarkNoteRemoved(Bookmark bk) { events.add("note removed"); }
        });
        // Sets the current article 1, page 2 and their names; the toggle's checked state follows
        // this position.
        manager.isAtPage(1, 2, "Editorial", "p. 2");
        ToggleButton toggle = manager.getBookmarkButton();
        _menu.addView(toggle);
        assertFalse(toggle.isChecked());

        // Clicking the unchecked toggle creates a bookmark for the current page with its article
        // and page names.
        toggle.performClick();
        idle();
        assertTrue(toggle.isChecked());
        Bookmark bookmark = manager.getBookmark(1, 2);
        assertEquals("Editorial", bookmark.getArticleName());
        assertEquals("p. 2", bookmark.getPageName());

        // Moving to page 3 unchecks the toggle and coming back to page 2 checks it again, so the
        // state is per page, not per toggle.
        manager.isAtPage(1, 3, "Editorial", "p. 3");
        assertFalse("the next page has no bookmark", toggle.isChecked());
        manager.isAtPage(1, 2, "Editorial", "p. 2");
        assertTrue(toggle.isChecked());

        toggle.performClick();
        idle();
        assertFalse(toggle.isChecked());
        assertFalse(manager.hasBookmark(1, 2));
        // A count of 0 shows the row was deleted from the database, not only unchecked.
        assertEquals(0, DatabaseHelper.getInstance(_activity).getBookmarkDao().countOf());
        // Exactly the two bookmark events arrive, in order; no note event fires for plain
        // bookmarks.
        assertEquals(Arrays.asList("added", "removed"), events);
    }

    @Test
    public void aNoteIsWrittenEditedAndDeletedWithTheComposer() throws Exception {
        BookmarkManager manager = manager("issue-1");
        manager.isAtPage(0, 4, "News", "p. 4");
        ToggleButton noteToggle = manager.getBookmarkNoteButton();
        _menu.addView(noteToggle);

        noteToggle.performClick();
        View composer = popup();
        // For a page without a note the composer offers Add and hides Delete.
        assertEquals(View.VISIBLE, composer.findViewById(R.id.addButton).getVisibility());
        assertEquals(View.GONE, composer.findViewById(R.id.deleteButton).getVisibility());
        ((EditText) composer.findViewById(R.id.editText1)).setText("Call the editor");
        composer.findViewById(R.id.addButton).performClick();
        idle();
        assertEquals("Call the editor", manager.getBookmarkNote(0, 4).getText());
        assertTrue("the note toggle shows the note", noteToggle.isChecked());

        noteToggle.performClick();
        composer = popup();
        EditText text = (EditText) composer.findViewById(R.id.editText1);
        assertEquals("Call the editor", text.getText().toString());
        // For a page with a note the composer is filled with its text and hides Add; Modify saves
        // the change.
        assertEquals(View.GONE, composer.findViewById(R.id.addButton).getVisibility());
        text.setText("Call the editor on Monday");
        composer.findViewById(R.id.modifyButton).performClick();
        idle();
        assertEquals("Call the editor on Monday", manager.getBookmarkNote(0, 4).getText());
        // One row proves the edit updated the note instead of adding a second one.
        assertEquals(1, DatabaseHelper.getInstance(_activity).getBookmarkNoteDao().countOf());

        noteToggle.performClick();
        popup().findViewById(R.id.deleteButton).performClick();
        idle();
        // After Delete the note is gone and the note toggle unchecks.
        assertNull(manager.getBookmarkNote(0, 4));
        assertFalse(noteToggle.isChecked());

        // saving an emptied note deletes it too
        manager.createOrUpdateBookmarkNote("draft");
        // The composer opens on the draft; saving it emptied through Modify must remove the row,
        // as the count of 0 below checks.
        noteToggle.performClick();
        composer = popup();
        ((EditText) composer.findViewById(R.id.editText1)).setText("");
        composer.findViewById(R.id.modifyButton).performClick();
        idle();
        assertNull(manager.getBookmarkNote(0, 4));
        assertEquals(0, DatabaseHelper.getInstance(_activity).getBookmarkNoteDao().countOf());
    }

    @Test
    public void bookmarksAndNotesStayPerIssueWhenTheAppStartsAgain() throws Exception {
        BookmarkManager manager = manager("issue-1");
        manager.createOrUpdateBookmark(1, 2, "Editorial", "p. 2", "");
        manager.createOrUpdateBookmarkNote(1, 3, "Editorial", "p. 3", "", "Read again");
        // Switching the issue keeps issue-1's rows; the next bookmark goes to issue-2.
        manager.initialize("issue-2");
        manager.createOrUpdateBookmark(5, 6, "Sport", "p. 6", "");

        // A fresh manager and helper see only what the database kept.
        closeApp();
        manager = manager("issue-1");

        assertTrue(manager.hasBookmark(1, 2));
        // The page bookmarked in issue-2 does not count while issue-1 is current: lookups are
        // filtered by the current issue.
        assertFalse(manager.hasBookmark(5, 6));
        assertEquals("Read again", manager.getBookmarkNote(1, 3).getText());
        manager.initialize("issue-2");
        assertTrue(manager.hasBookmark(5, 6));
        assertFalse(manager.hasBookmark(1, 2));
        assertNull(manager.getBookmarkNote(1, 3));
        // The test does not rely on the order the issues come back in, so they are sorted; the
        // notes list holds one issue, where order cannot matter.
        assertEquals(Arrays.asList("issue-1", "issue-2"), sorted(manager.getIssuesIdWithBookmarks()));
        assertEquals(Arrays.asList("issue-1"), manager.getIssuesIdWithBookmarkNotes());
    }

    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test(expected = RuntimeException.class)
    public void theManagerRefusesLookupsBeforeAnIssueIsSet() {
        BookmarkManager manager = BookmarkManager.getInstance(_activity);
        // An empty issue id leaves the manager without an issue, so the lookup below must throw.
        manager.initialize("");
        manager.hasBookmark(0, 0);
    }

    @Test
    public void theListScreensShowTheSameStore() throws Exception {
        // AFBookmarkManagerActivity works on the issue "toto"
        BookmarkManager manager = manager("toto");
        // Two bookmarks and one note on three different pages of issue toto.
        manager.createOrUpdateBookmark(2, 5, "Sport", "p. 5", "");
        manager.createOrUpdateBookmark(0, 0, "Cover", "p. 1", "");
        manager.createOrUpdateBookmarkNote(0, 1, "Cover", "p. 2", "", "Nice cover");
        // The activity then builds its own manager and helper from the saved rows.
        closeApp();

        AFBookmarkManagerActivity demo = Robolectric.buildActivity(AFBookmarkManagerActivity.class).setup().get();
        ViewGroup toggleHolder = (ViewGroup) demo.findViewById(R.id.linearLayout1);
        // The holder's first child is the bookmark toggle the activity placed there.
        ToggleButton toggle = (ToggleButton) toggleHolder.getChildAt(0);
        // The activity starts at article 0, page 0, which has the Cover bookmark.
        assertTrue("page 0 of article 0 is bookmarked", toggle.isChecked());
        ((Button) demo.findViewById(R.id.button1)).performClick();
        // The list is the first ListView found in the popup the button opened.
        ListView list = find((ViewGroup) popup(), ListView.class).get(0);
        // Only the two bookmarks are listed, not the note, with the article 0 bookmark first and
        // the page 5 one second.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(0, ((BookmarkItem) list.getAdapter().getItem(0)).getArticleId());
        assertEquals(5, ((BookmarkItem) list.getAdapter().getItem(1)).getPageId());
        // Choosing row 1 moves the two seek bars to article 2, page 5, and the toggle then shows
        // that page's bookmark.
        list.performItemClick(null, 1, 1);
        idle();
        assertEquals(2, ((SeekBar) demo.findViewById(R.id.seekBar1)).getProgress());
        assertEquals(5, ((SeekBar) demo.findViewById(R.id.seekBar)).getProgress());
        assertTrue("the chosen page is bookmarked", toggle.isChecked());

        // A new list screen over the same store shows the two bookmarks and the one note in
        // separate lists.
        BookmarkListActivity listScreen = listScreen(2);
        ListView bookmarks = (ListView) listScreen.findViewById(R.id.bookmarkListView);
        ListView notes = (ListView) listScreen.findViewById(R.id.bookmarkNoteListView);
        assertEquals(2, bookmarks.getAdapter().getCount());
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("Nice cover", ((BookmarkNote) notes.getAdapter().getItem(0)).getText());
    }

    /** BookmarkListActivity once its lists are filled (it fills them in the background). */
    private static BookmarkListActivity listScreen(int bookmarkCount) throws Exception {
        BookmarkListActivity listScreen = Robolectric.buildActivity(BookmarkListActivity.class).setup().get();
        ListView bookmarks = (ListView) listScreen.findViewById(R.id.bookmarkListView);
        ListView notes = (ListView) listScreen.findViewById(R.id.bookmarkNoteListView);
        // Polls for up to 5 s, running the main looper and sleeping so background work can finish;
        // on time-out it returns anyway and the caller's assertions report what is missing.
        long end = System.currentTimeMillis() + 5000;
        while ((bookmarks.getAdapter().getCount() < bookmarkCount || notes.getVisibility() != View.VISIBLE)
                && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        return listScreen;
    }

    @Test
    public void aTapOnTheBookmarksTabChoosesTheTappedBookmarkNotANote() throws Exception {
        BookmarkManager manager = manager("issue-1");
        // One bookmark with page name 2 and one note with page name 3; the bookmarks tab must
        // offer only the first.
        manager.createOrUpdateBookmark(0, 1, "Cover", "2", "");
        manager.createOrUpdateBookmarkNote(0, 2, "Cover", "3", "", "Nice cover");
        final List<BookmarkItem> chosen = new ArrayList<BookmarkItem>();
        manager.setBookmarkManagerListener(new BookmarkManager.BookmarkManagerListener() {
            public void onBookmarkItemSelected(BookmarkItem bk) { chosen.add(bk); }
        });
        BookmarkListActivity listScreen = listScreen(1);
        // The first row shown in the bookmarks list.
        View row = ((ListView) listScreen.findViewById(R.id.bookmarkListView)).getChildAt(0);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        View root = listScreen.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        // A real touch pair, 10 pixels inside the row's top-left corner, goes through the window's
        // touch dispatch rather than performItemClick.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 10, 0));
        // The up comes 30 ms after the down, well short of a long press, so the pair reads as a
        // tap.
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, at[0] + 10, at[1] + 10, 0));
        idle();
        // Exactly one choice reaches the listener, and it is the bookmark on page 2, not the note.
        assertEquals(1, chosen.size());
        assertEquals("2", chosen.get(0).getPageName());
    }

    private static <T extends View> List<T> find(View view, Class<T> type) {
        // Collects matches depth-first, the view itself before its children, so get(0) is the
        // outermost, earliest match.
        List<T> found = new ArrayList<T>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
