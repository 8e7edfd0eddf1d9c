package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.utils.DisplayStateType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

/** The menu bar over the reader's pages: shown and hidden by a tap, its items do their commands. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderMenuBarTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Rule
    public OpenReaders _readers = new OpenReaders();

    private File document(String gui) throws Exception {
        StringBuilder pages = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            pages.append("<spread pageId=\"" + (i - 1) + "\" id=\"p" + i + "\" name=\"" + i + "\" fileName=\"doc.pdf\" indexInPdf=\"" + (i - 1)
                    + "\" width=\"768\" height=\"1024\"/>");
        }
        return ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>" + pages + "</pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0", "1 1 0"),
                "gui.xml", gui);
    }

    @Test
    public void aTapShowsTheBarsAndItsItemsDoTheirCommands() throws Exception {
        File doc = document("<gui><menuBar type=\"0\" position=\"1\">"
                + "<item type=\"7\" title=\"Summary\"/><item type=\"10\" title=\"Last\"><action type=\"801\" singlePageId=\"p3\"/></item>"
                + "<item type=\"0\"/><item type=\"1\" title=\"Close\"/></menuBar></gui>");
        ReaderPrivateActivity reader = _readers.open(doc);
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        View root = reader.getWindow().getDecorView();
        MenuBar menuBar = reader.getReaderBarManager().getMenuBar();
        assertEquals(DisplayStateType.REMOVED, menuBar.getDisplayStateType());

        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        assertEquals(DisplayStateType.ADDED, menuBar.getDisplayStateType());

        Gestures.withText(root, "Last").performClick();
        ReaderFixture.run(1500);
        assertEquals(2, readerView.getCurrentArticleIndex());

        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        Gestures.withText(root, "Summary").performClick();
        ReaderFixture.run(1500);
        assertEquals(0, readerView.getCurrentArticleIndex());

        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        assertEquals(DisplayStateType.ADDED, menuBar.getDisplayStateType());
        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        assertEquals(DisplayStateType.REMOVED, menuBar.getDisplayStateType());

        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        Gestures.withText(root, "Close").performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theBarsHideByThemselvesButNotWhileAPopupIsOpen() throws Exception {
        File doc = document("<gui><menuBar type=\"0\" position=\"1\"><item type=\"2\" title=\"Settings\"/></menuBar></gui>");
        ReaderPrivateActivity reader = _readers.open(doc);
        View root = reader.getWindow().getDecorView();
        MenuBar menuBar = reader.getReaderBarManager().getMenuBar();
        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        assertEquals(DisplayStateType.ADDED, menuBar.getDisplayStateType());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(DisplayStateType.REMOVED, menuBar.getDisplayStateType());

        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        Gestures.withText(root, "Settings").performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(DisplayStateType.ADDED, menuBar.getDisplayStateType());
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(DisplayStateType.REMOVED, menuBar.getDisplayStateType());
    }

    @Test
    public void theSettingsPopupChangesThePageDisplayAndTheReaderKeepsIt() throws Exception {
        File doc = document("<gui><menuBar type=\"0\" position=\"1\"><item type=\"2\" title=\"Settings\"/></menuBar></gui>");
        ActivityController<ReaderPrivateActivity> controller = ReaderFixture.open(doc, "issue1");
        ReaderPrivateActivity reader = controller.get();
        View root = reader.getWindow().getDecorView();
        // fitted, the page (768x1024) leaves bands above and below it; filled, it is as high as the screen
        // and wider, which moves its blue rectangle right over (x, y)
        int x = root.getWidth() * 5 / 8;
        int y = root.getHeight() / 2;
        assertEquals(Color.RED, Gestures.shot(reader).getPixel(x, y));
        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        Gestures.withText(root, "Settings").performClick();
        ReaderFixture.run(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // a finger on the button: the popup must be wide enough to show it
        View fill = Gestures.withText(popup.getContentView(), reader.getString(R.string.afdpreader_settings_page_display_fill));
        int[] at = new int[2];
        fill.getLocationInWindow(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            fill.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down + 50, action, at[0] + fill.getWidth() / 2f, at[1] + fill.getHeight() / 2f, 0));
        }
        ReaderFixture.run(1000);
        assertEquals(Color.BLUE, Gestures.shot(reader).getPixel(x, y));

        reader.onBackPressed();
        controller.pause().stop().destroy();
        // Under Robolectric on Java 17, BitmapFactory.decodeFile of the page cache fails (java.io not opened
        // to Robolectric), so the cached page bitmaps are dropped before opening again.
        deleteAll(new File(doc, ".cache"));
        ReaderPrivateActivity again = _readers.open(doc);
        Bitmap shot = Gestures.shot(again);
        assertEquals(Color.BLUE, shot.getPixel(x, y));
        assertEquals(Color.RED, shot.getPixel(root.getWidth() / 2, 5));
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    @Test
    public void theHelpPopupShowsTheHelpImage() throws Exception {
        File doc = document("<gui><menuBar type=\"0\" position=\"1\"><item type=\"3\" title=\"Help\"/></menuBar></gui>");
        Intent intent = ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue1"));
        intent.putExtra(ReaderActivity.EXTRA_OPTION_HELP, R.drawable.afdpreader_matrice_view_bg);
        ReaderPrivateActivity reader = _readers.open(intent);
        View root = reader.getWindow().getDecorView();
        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        Gestures.withText(root, "Help").performClick();
        ReaderFixture.run(500);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        boolean shown = false;
        for (View v : Gestures.all(popup.getContentView())) {
            shown |= v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == R.drawable.afdpreader_matrice_view_bg;
        }
        assertTrue(shown);
    }

    @Test
    public void onAPhoneManyItemsGoIntoTheDropDownList() throws Exception {
        File doc = document("<gui><menuBar type=\"0\" position=\"1\"><item type=\"1\" title=\"Close\"/>"
                + "<item type=\"7\" title=\"Summary\"/><item type=\"2\" title=\"Settings\"/><item type=\"3\" title=\"Help\"/>"
                + "<item type=\"10\" title=\"Last\"><action type=\"801\" singlePageId=\"p3\"/></item></menuBar></gui>");
        ReaderPrivateActivity reader = _readers.open(doc);
        View root = reader.getWindow().getDecorView();
        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        assertNotNull(Gestures.withText(root, "Close"));
        assertNull(Gestures.withText(root, "Last"));
        MenuBar menuBar = reader.getReaderBarManager().getMenuBar();
        ImageView opener = null;
        for (View v : Gestures.all(menuBar)) {
            if (v instanceof ImageView && v.hasOnClickListeners()) {
                opener = (ImageView) v;
            }
        }
        opener.performClick();
        ReaderFixture.run(500);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        assertEquals(4, list.getListView().getAdapter().getCount());
        list.getListView().performItemClick(list.getListView().getChildAt(3), 3, 3);
        ReaderFixture.run(1500);
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        assertEquals(2, readerView.getCurrentArticleIndex());

        // the entry picked last is picked again: it acts again
        readerView.goToPageInArticle(0, 0);
        ReaderFixture.run(1500);
        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        opener.performClick();
        ReaderFixture.run(500);
        list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(list.getListView().getChildAt(3), 3, 3);
        ReaderFixture.run(1500);
        assertEquals(2, readerView.getCurrentArticleIndex());
    }
}
