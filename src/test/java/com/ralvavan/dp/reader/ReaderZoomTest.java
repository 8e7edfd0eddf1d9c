package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Zooming and panning a page with the fingers (events sent to the window, handled by the page's
 * LayoutContainer through EventWellLayout). The page is red with a blue rectangle in its middle,
 * 168 of its 768 points wide.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderZoomTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private ReaderPrivateActivity _reader;
    private LayoutContainer _page;

    /** Readers left open by earlier tests share the reader's process-wide state with this one. */
    @Before
    @After
    public void closeReaders() {
        ReaderFixture.closeAll();
    }

    private void open() throws Exception {
        File doc = ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>"
                        + "<spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                        + "</pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0"));
        _reader = ReaderFixture.open(doc, "issue1").get();
        _page = ReaderFixture.find(_reader, ReaderView.class).getCurrentLayoutContainer();
    }

    /** Two fingers around the middle of the screen, their distance going from fromSpan to toSpan. */
    private void pinch(float fromSpan, float toSpan) {
        View root = _reader.getWindow().getDecorView();
        float cx = root.getWidth() / 2f;
        float cy = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, cx, cy, fromSpan));
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx, cy, fromSpan));
        for (int i = 1; i <= 10; i++) {
            ReaderFixture.run(20);
            root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 2, cx, cy, fromSpan + (toSpan - fromSpan) * i / 10));
        }
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | second, 2, cx, cy, toSpan));
        root.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, 1, cx, cy, toSpan));
        ReaderFixture.run(1500);
    }

    private static MotionEvent fingers(long down, int action, int count, float cx, float cy, float span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = cx + (i == 0 ? -span / 2 : span / 2);
            coords[i].y = cy;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pinchZoomsWithinTheLimitsAndThePageIsRenderedAtTheNewScale() throws Exception {
        open();
        // (the scale detector counts spans from 170 pixels on)
        pinch(180, 300);
        pinch(180, 300);
        double scale = _page.getScale();
        assertTrue(String.valueOf(scale), scale > 1.5 && scale < 2.5);

        // Across the middle row: red, then blue as wide as the zoomed rectangle, then red, with
        // sharp edges (the base rendering stretched would blend them: tiles are drawn at this scale).
        Bitmap shot = ReaderFixture.screenshot(_reader);
        int y = shot.getHeight() / 2;
        int blue = 0;
        for (int x = 0; x < shot.getWidth(); x++) {
            int pixel = shot.getPixel(x, y);
            assertTrue(x + ": " + Integer.toHexString(pixel), pixel == Color.RED || pixel == Color.BLUE);
            blue += pixel == Color.BLUE ? 1 : 0;
        }
        double expected = 168 * _page.getScreenFitScale() * scale;
        assertEquals(expected, blue, 2);

        pinch(180, 300);
        pinch(180, 300);
        pinch(180, 300);
        assertEquals(_page.getMaxScale(), _page.getScale(), 1e-6);

        for (int i = 0; i < 5; i++) {
            pinch(300, 180);
        }
        assertEquals(1, _page.getScale(), 1e-6);
    }

    @Test
    public void doubleTapZoomsInThenBack() throws Exception {
        open();
        View root = _reader.getWindow().getDecorView();

        Gestures.doubleTap(_reader, root.getWidth() / 2f, root.getHeight() / 2f);
        assertEquals(2, _page.getScale(), 1e-6);

        Gestures.doubleTap(_reader, root.getWidth() / 2f, root.getHeight() / 2f);
        assertEquals(1, _page.getScale(), 1e-6);
    }

    @Test
    public void panningAZoomedPageStopsAtItsEdges() throws Exception {
        open();
        View root = _reader.getWindow().getDecorView();
        int width = root.getWidth();
        int height = root.getHeight();
        Gestures.doubleTap(_reader, width / 2f, height / 2f);

        // far toward the bottom right: the page's top left corner comes to the screen's
        ReaderFixture.drag(_reader, 20, 20, width - 20, height - 20);
        assertEquals(2, _page.getScale(), 1e-6);
        assertEquals(0, _page.getBounds().origin.x, 0.5);
        assertEquals(Color.RED, ReaderFixture.screenshot(_reader).getPixel(2, 2));

        // twice as far toward the top left: its bottom right corner comes to the screen's
        ReaderFixture.drag(_reader, width - 20, height - 20, 20, 20);
        ReaderFixture.drag(_reader, width - 20, height - 20, 20, 20);
        assertEquals(width - _page.getBounds().size.width, _page.getBounds().origin.x, 0.5);
        assertEquals(Color.RED, ReaderFixture.screenshot(_reader).getPixel(width - 3, height - 3));
    }
}
