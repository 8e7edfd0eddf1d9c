package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.gui.browsebar.matriceview.MatriceViewActivity;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadBar;
import com.ralvavan.dp.reader.gui.browsebar.spreadbar.SpreadSeekBar;
import com.ralvavan.dp.reader.gui.browsebar.stackbar.StackBar;
import com.ralvavan.utils.DisplayStateType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The browse bars under the reader's menu bar: spread bar, grid of pages and stack bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderBrowseBarTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Rule
    public OpenReaders _readers = new OpenReaders();

    /** Four pages (red, green, yellow, cyan) with thumbnails of their colour. */
    private File document(String gui) throws Exception {
        File doc = _tmp.newFolder("doc");
        int[] colors = { Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN };
        StringBuilder pages = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            pages.append("<spread pageId=\"" + (i - 1) + "\" id=\"p" + i + "\" name=\"" + i + "\" fileName=\"doc.pdf\" indexInPdf=\"" + (i - 1)
                    + "\" thumbnail=\"t" + i + ".png\" width=\"768\" height=\"1024\"/>");
            Bitmap thumb = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
            thumb.eraseColor(colors[i - 1]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.PNG, 100, png);
            ReaderFixture.write(doc, "t" + i + ".png", new String(png.toByteArray(), StandardCharsets.ISO_8859_1));
        }
        return ReaderFixture.write(doc, "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>" + pages + "</pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0", "1 1 0", "0 1 1"),
                "gui.xml", gui);
    }

    private static void showBars(ReaderPrivateActivity reader) {
        View root = reader.getWindow().getDecorView();
        Gestures.tap(reader, root.getWidth() / 2f, root.getHeight() / 2f);
        ReaderFixture.run(500);
        assertEquals(DisplayStateType.ADDED, reader.getReaderBarManager().getMenuBarDisplayStateType());
    }

    private static void touch(View view, int action, float x, long downTime) {
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, view.getHeight() / 2f, 0));
    }

    @Test
    public void draggingTheSpreadBarShowsThePageAndReleasingGoesThere() throws Exception {
        ReaderPrivateActivity reader = _readers.open(document("<gui><browseBar type=\"spreadBar\"/></gui>"));
        showBars(reader);
        SpreadSeekBar seekBar = ReaderFixture.find(reader, SpreadSeekBar.class);
        assertTrue(seekBar.isShown());

        long down = SystemClock.uptimeMillis();
        float left = seekBar.getPaddingLeft();
        float step = (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / 3f;
        touch(seekBar, MotionEvent.ACTION_DOWN, left, down);
        touch(seekBar, MotionEvent.ACTION_MOVE, left + step, down);
        touch(seekBar, MotionEvent.ACTION_MOVE, left + 2 * step, down);
        ReaderFixture.run(300);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(Gestures.withText(popup.getContentView(), "Page 3 of 4"));

        touch(seekBar, MotionEvent.ACTION_UP, left + 2 * step, down);
        ReaderFixture.run(1500);
        assertFalse(popup.isShowing());
        assertEquals(2, ReaderFixture.find(reader, ReaderView.class).getCurrentArticleIndex());
    }

    /** The image buttons of the spread bar, left to right: previous, grid, next. */
    private static List<View> spreadBarButtons(Activity reader) {
        List<View> buttons = new ArrayList<View>();
        for (View view : Gestures.all(ReaderFixture.find(reader, SpreadBar.class))) {
            if (view instanceof ImageView && view.hasOnClickListeners()) {
                buttons.add(view);
            }
        }
        return buttons;
    }

    @Test
    public void theSpreadBarArrowsTurnTheArticles() throws Exception {
        ReaderPrivateActivity reader = _readers.open(document("<gui/>"));
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        showBars(reader);
        spreadBarButtons(reader).get(2).performClick();
        ReaderFixture.run(1500);
        assertEquals(1, readerView.getCurrentArticleIndex());
        showBars(reader);
        spreadBarButtons(reader).get(2).performClick();
        ReaderFixture.run(1500);
        showBars(reader);
        spreadBarButtons(reader).get(0).performClick();
        ReaderFixture.run(1500);
        assertEquals(1, readerView.getCurrentArticleIndex());
    }

    @Test
    public void theGridOfPagesOpensOnTheCurrentPageAndATapReturnsToTheReaderThere() throws Exception {
        // a magazine of three articles, the middle one of two pages: the grid lists the four pages
        String page = "<page id=\"%s\" fileName=\"doc.pdf\" indexInPdf=\"%d\"/>";
        File doc = ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo().replace("PDF", "MAG"),
                "document.xml", "<magazine><layout id=\"l\" width=\"768\" height=\"1024\"/><article id=\"a\">" + String.format(page, "a1", 0)
                        + "</article><article id=\"b\">" + String.format(page, "b1", 1) + String.format(page, "b2", 2)
                        + "</article><article id=\"c\">" + String.format(page, "c1", 3) + "</article></magazine>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0", "1 1 0", "0 1 1"), "magazine.xml", "<gui><browseBar type=\"spreadBar\"/></gui>");
        ReaderPrivateActivity reader = _readers.open(doc);
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        // read b2, then go on to c1: the second article stays on b2 beside it
        readerView.goToPageInArticle(1, 1);
        ReaderFixture.run(1500);
        readerView.goToPageInArticle(2, 0);
        ReaderFixture.run(1500);
        showBars(reader);
        spreadBarButtons(reader).get(1).performClick();

        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(MatriceViewActivity.class.getName(), started.intent.getComponent().getClassName());
        ActivityController<MatriceViewActivity> gridController = Robolectric.buildActivity(MatriceViewActivity.class, started.intent).setup().visible();
        // the device turns: the grid is made again, with its pages
        MatriceViewActivity grid = gridController.recreate().visible().get();
        ReaderFixture.run(1000);
        GridView gridView = ReaderFixture.find(grid, GridView.class);
        assertEquals(4, gridView.getAdapter().getCount());
        int highlight = Color.argb(128, 115, 210, 246);
        for (int i = 0; i < gridView.getChildCount(); i++) {
            View content = ((ViewGroup) gridView.getChildAt(i)).getChildAt(0);
            boolean highlighted = content.getBackground() instanceof ColorDrawable && ((ColorDrawable) content.getBackground()).getColor() == highlight;
            assertEquals("item " + i, gridView.getFirstVisiblePosition() + i == 3, highlighted);
        }

        // the second article's second page
        int position = 2 - gridView.getFirstVisiblePosition();
        gridView.performItemClick(gridView.getChildAt(position), 2, 2);
        assertTrue(grid.isFinishing());
        shadowOf(reader).receiveResult(started.intent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        ReaderFixture.run(1500);
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(1, readerView.getCurrentPageIndex());
    }

    @Test
    public void withoutThumbnailsTheGridShowsThePdfPages() throws Exception {
        File doc = _tmp.newFolder("doc");
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            pages.append("<spread pageId=\"" + i + "\" id=\"p" + i + "\" fileName=\"doc.pdf\" indexInPdf=\"" + i + "\" width=\"768\" height=\"1024\"/>");
        }
        ReaderFixture.write(doc, "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>" + pages + "</pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0", "1 1 0", "0 1 1"), "gui.xml", "<gui/>");
        ReaderPrivateActivity reader = _readers.open(doc);
        showBars(reader);
        spreadBarButtons(reader).get(1).performClick();
        Intent intent = shadowOf(reader).getNextStartedActivityForResult().intent;
        MatriceViewActivity grid = Robolectric.buildActivity(MatriceViewActivity.class, intent).setup().visible().get();
        ReaderFixture.run(3000);

        GridView gridView = ReaderFixture.find(grid, GridView.class);
        int[] colors = { Color.RED, Color.GREEN, Color.YELLOW, Color.CYAN };
        for (int i = 0; i < 2; i++) {
            View item = gridView.getChildAt(i - gridView.getFirstVisiblePosition());
            ImageView thumb = ReaderFixture.find(item, ImageView.class);
            Bitmap bitmap = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
            // A quarter in from the corner: the page colour (the centre holds the blue rectangle).
            int pixel = bitmap.getPixel(bitmap.getWidth() / 4, bitmap.getHeight() / 4);
            int expected = colors[gridView.getFirstVisiblePosition() + i];
            assertTrue("item " + i + ": " + Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(expected)) < 40
                    && Math.abs(Color.green(pixel) - Color.green(expected)) < 40 && Math.abs(Color.blue(pixel) - Color.blue(expected)) < 40);
        }
    }

    @Test
    public void theStackBarOpensUnderTheMenuBarWithThumbnailsAndATapGoesToThatPage() throws Exception {
        File doc = document("<gui><menuBar type=\"0\" position=\"1\"><item type=\"14\" title=\"Pages\"/></menuBar>"
                + "<browseBar type=\"stackBar\"/></gui>");
        ReaderPrivateActivity reader = _readers.open(doc);
        View root = reader.getWindow().getDecorView();
        showBars(reader);
        Gestures.withText(root, "Pages").performClick();
        ReaderFixture.run(1500);

        StackBar stackBar = ReaderFixture.find(reader, StackBar.class);
        assertFalse(stackBar.isCollapsed());
        assertTrue(stackBar.getHeight() > 0);
        assertEquals(reader.getReaderBarManager().getHeightMenuBar(), stackBar.getPaddingTop());
        List<ImageView> thumbs = new ArrayList<ImageView>();
        for (View v : Gestures.all(stackBar)) {
            if (v instanceof ImageView && v.isShown()) {
                thumbs.add((ImageView) v);
            }
        }
        assertEquals(4, thumbs.size());

        Bitmap first = ((BitmapDrawable) thumbs.get(0).getDrawable()).getBitmap();
        assertEquals(Color.RED, first.getPixel(first.getWidth() / 2, first.getHeight() / 2));
        Bitmap second = ((BitmapDrawable) thumbs.get(1).getDrawable()).getBitmap();
        assertEquals(Color.GREEN, second.getPixel(second.getWidth() / 2, second.getHeight() / 2));

        ((View) thumbs.get(2).getParent()).performClick();
        ReaderFixture.run(1500);
        assertEquals(2, ReaderFixture.find(reader, ReaderView.class).getCurrentArticleIndex());
        assertTrue(stackBar.isCollapsed());
    }
}
