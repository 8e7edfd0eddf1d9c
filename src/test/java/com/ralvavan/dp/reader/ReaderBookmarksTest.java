package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import com.ralvavan.bookmarks.R;
import com.ralvavan.dp.bookmarks.BookmarkManagerTest;
import com.ralvavan.dp.bookmarks.menubar.BookmarkBar;
import com.ralvavan.dp.bookmarks.model.Bookmark;
import com.ralvavan.dp.bookmarks.model.BookmarkNote;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks and notes through the reader's menu: a PDF document whose gui.xml puts the add
 * bookmark (11), add note (12) and bookmarks (13) items in the menu bar, which BookmarkController
 * fills from BookmarkManager.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderBookmarksTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private File _doc;

    @Before
    public void setUp() throws Exception {
        // the bookmark database is a process-wide singleton: start each test on an empty one
        BookmarkManagerTest.closeApp();

        StringBuilder spreads = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            spreads.append("<spread pageId=\"p").append(i + 1).append("\" id=\"p").append(i + 1).append("\" name=\"").append(i + 1)
                    .append("\" fileName=\"doc.pdf\" indexInPdf=\"").append(i).append("\" width=\"768\" height=\"1024\"/>");
        }
        _doc = ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>" + spreads + "</pages></document>",
                "gui.xml", "<gui><menuBar type=\"0\" height=\"50\" position=\"1\"><item type=\"11\"/><item type=\"12\"/>"
                        + "<item type=\"13\"/></menuBar></gui>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0", "0 0 1"));
    }

    /** The reader open on the document, with its menu shown by a tap on the page. */
    private static class Reader {
        final ActivityController<ReaderPrivateActivity> controller;
        final ReaderPrivateActivity activity;
        final ReaderView view;
        final ToggleButton bookmark;
        final ToggleButton note;
        final Button list;

        Reader(File doc, String issueId) throws Exception {
            controller = ReaderFixture.open(doc, issueId);
            activity = controller.get();
            view = ReaderFixture.find(activity, ReaderView.class);
            MenuBar menu = activity.getReaderBarManager().getMenuBar();
            List<View> items = new ArrayList<View>();
            collect(menu, items);
            assertEquals("the menu holds the three bookmark items: " + items, 3, items.size());
            bookmark = (ToggleButton) items.get(0);
            note = (ToggleButton) items.get(1);
            list = (Button) items.get(2);
            tapPage();
            assertNotNull("the menu does not show", menu.getParent());
        }

        private static void collect(View view, List<View> found) {
            if (view instanceof Button) {
                found.add(view);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    collect(((ViewGroup) view).getChildAt(i), found);
                }
            }
        }

        void tapPage() {
            View root = activity.getWindow().getDecorView();
            float x = root.getWidth() / 2f;
            float y = root.getHeight() / 2f;
            long down = SystemClock.uptimeMillis();
            root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
            ReaderFixture.run(800);
        }

        void goToPage(int index) {
            view.goToPageInArticle(index, 0, false);
            ReaderFixture.run(500);
            assertEquals(index, view.getCurrentArticleIndex());
        }

        void close() {
            activity.finish();
            controller.pause().stop().destroy();
            ReaderFixture.run(200);
        }
    }

    private static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup shown", window);
        assertTrue(window.isShowing());
        return window.getContentView();
    }

    private static com.ralvavan.dp.bookmarks.BookmarkManager store(Reader reader) {
        return com.ralvavan.dp.bookmarks.BookmarkManager.getInstance(reader.activity);
    }

    @Test
    public void theToggleBookmarksTheCurrentPageOnly() throws Exception {
        Reader reader = new Reader(_doc, "issue1");
        reader.goToPage(1);
        assertFalse(reader.bookmark.isChecked());

        reader.bookmark.performClick();
        ReaderFixture.run(100);
        assertTrue(reader.bookmark.isChecked());
        Bookmark bookmark = store(reader).getBookmark(1, 0);
        assertNotNull("the page is not bookmarked", bookmark);
        assertEquals("2", bookmark.getPageName());

        reader.goToPage(2);
        assertFalse("the next page has no bookmark", reader.bookmark.isChecked());
        reader.goToPage(1);
        assertTrue(reader.bookmark.isChecked());

        reader.bookmark.performClick();
        ReaderFixture.run(100);
        assertFalse(reader.bookmark.isChecked());
        assertFalse(store(reader).hasBookmark(1, 0));
    }

    @Test
    public void theComposerWritesANoteOnThePage() throws Exception {
        Reader reader = new Reader(_doc, "issue1");
        reader.goToPage(2);

        reader.note.performClick();
        View composer = popup();
        ((EditText) composer.findViewById(R.id.editText1)).setText("See the chart");
        composer.findViewById(R.id.addButton).performClick();
        ReaderFixture.run(100);

        assertTrue(reader.note.isChecked());
        BookmarkNote note = store(reader).getBookmarkNote(2, 0);
        assertNotNull("no note on the page", note);
        assertEquals("See the chart", note.getText());
        reader.goToPage(0);
        assertFalse(reader.note.isChecked());
    }

    @Test
    public void theListShowsBookmarksAndNotesAndATapGoesToThePage() throws Exception {
        Reader reader = new Reader(_doc, "issue1");
        reader.goToPage(2);
        reader.bookmark.performClick();
        reader.goToPage(1);
        store(reader).createOrUpdateBookmarkNote("Check the figures");
        reader.goToPage(0);

        reader.list.performClick();
        View content = popup();
        List<ListView> lists = new ArrayList<ListView>();
        findLists(content, lists);
        assertEquals(2, lists.size());
        ListView bookmarks = lists.get(0);
        ListView notes = lists.get(1);
        assertEquals(1, bookmarks.getAdapter().getCount());
        assertEquals(View.VISIBLE, bookmarks.getVisibility());
        assertEquals(1, notes.getAdapter().getCount());
        assertEquals("Check the figures", ((BookmarkNote) notes.getAdapter().getItem(0)).getText());

        bookmarks.performItemClick(null, 0, 0);
        ReaderFixture.run(800);
        assertEquals("the reader went to the bookmarked page", 2, reader.view.getCurrentArticleIndex());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
    }

    private static void findLists(View view, List<ListView> found) {
        if (view instanceof ListView) {
            found.add((ListView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findLists(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    @Test
    public void theBookmarkBarShowsThePagesMarksAsPagesChange() throws Exception {
        Reader reader = new Reader(_doc, "issue1");
        reader.goToPage(1);
        reader.bookmark.performClick();
        store(reader).createOrUpdateBookmarkNote("Note");
        reader.tapPage();

        BookmarkBar bar = reader.activity.getReaderBarManager().getBookmarkBar();
        assertNotNull("no bookmark bar", bar);
        waitForNoBar(bar);

        reader.view.goToPageInArticle(2, 0, false);
        waitForBar(bar);
        assertEquals(View.INVISIBLE, bar.getBookmark().getVisibility());
        assertEquals(View.INVISIBLE, bar.getBookmarkNote().getVisibility());
        waitForNoBar(bar);

        reader.view.goToPageInArticle(1, 0, false);
        waitForBar(bar);
        assertEquals(View.VISIBLE, bar.getBookmark().getVisibility());
        assertEquals(View.VISIBLE, bar.getBookmarkNote().getVisibility());
    }

    private static void waitForNoBar(BookmarkBar bar) {
        for (int i = 0; i < 500 && bar.getParent() != null; i++) {
            ReaderFixture.run(10);
        }
        assertNull("the bar stays", bar.getParent());
    }

    private static void waitForBar(BookmarkBar bar) {
        for (int i = 0; i < 500 && bar.getParent() == null; i++) {
            ReaderFixture.run(10);
        }
        assertNotNull("the bar does not show on a page change", bar.getParent());
    }

    @Test
    public void bookmarksStayWhenTheReaderOpensAgainPerIssue() throws Exception {
        Reader reader = new Reader(_doc, "issue1");
        reader.goToPage(1);
        reader.bookmark.performClick();
        reader.note.performClick();
        View composer = popup();
        ((EditText) composer.findViewById(R.id.editText1)).setText("Kept");
        composer.findViewById(R.id.addButton).performClick();
        ReaderFixture.run(100);
        reader.close();

        reader = new Reader(_doc, "issue1");
        reader.goToPage(1);
        assertTrue("the bookmark is lost", reader.bookmark.isChecked());
        assertTrue("the note is lost", reader.note.isChecked());
        assertEquals("Kept", store(reader).getBookmarkNote(1, 0).getText());
        reader.close();

        reader = new Reader(_doc, "issue2");
        reader.goToPage(1);
        assertFalse("another issue has its own bookmarks", reader.bookmark.isChecked());
        assertFalse(reader.note.isChecked());
    }
}
