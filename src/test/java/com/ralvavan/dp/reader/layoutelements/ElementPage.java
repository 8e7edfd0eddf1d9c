package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.io.FileOutputStream;

/**
 * Test helper: a PDF document whose pages hold layout elements in scenes, opened in the reader as
 * the app opens it, and the touches and screenshots the element tests need.
 */
public final class ElementPage {

    private ElementPage() {
    }

    /** A scene of the page (frame relative to the page) whose {@code <actions>} hold the XML. */
    public static String scene(String id, double x, double y, double width, double height, String content) {
        return "<scene id=\"" + id + "\" x=\"" + x + "\" y=\"" + y + "\" width=\"" + width + "\" height=\"" + height + "\"><actions>"
                + content + "</actions></scene>";
    }

    /**
     * Writes a document of red, then green, then … PDF pages (p1, p2, …) whose structure puts the
     * scenes of pages[i] on page i, plus the (name, content) files, and opens it in the reader.
     */
    public static ReaderPrivateActivity open(File folder, String[] pages, String readers, String... files) throws Exception {
        write(folder, pages, readers, files);
        ActivityController<ReaderPrivateActivity> controller = ReaderFixture.open(folder, "issue1");
        OPENED.add(controller);
        return controller.get();
    }

    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<ActivityController<? extends Activity>>();

    /** Keeps an activity the test built, to close with the readers. */
    public static <T extends Activity> T track(ActivityController<T> controller) {
        OPENED.add(controller);
        return controller.get();
    }

    /**
     * Closes what the test opened as the app does (finish, then the end of the activity's life):
     * the reader's finish releases the shared singletons (event well, listeners) the next test
     * would otherwise inherit.
     */
    public static void closeAll() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = OPENED.get(i);
            try {
                if (!controller.get().isFinishing()) {
                    controller.get().finish();
                }
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        OPENED.clear();
    }

    public static void write(File folder, String[] pages, String readers, String... files) throws Exception {
        String[] colors = {"1 0 0", "0 1 0", "1 1 0", "0 1 1"};
        StringBuilder spreads = new StringBuilder();
        StringBuilder structure = new StringBuilder();
        String[] pdfColors = new String[pages.length];
        for (int i = 0; i < pages.length; i++) {
            pdfColors[i] = colors[i];
            spreads.append("<spread pageId=\"p").append(i + 1).append("\" id=\"p").append(i + 1).append("\" name=\"").append(i + 1)
                    .append("\" fileName=\"doc.pdf\" indexInPdf=\"").append(i).append("\" width=\"768\" height=\"1024\"/>");
            structure.append("<page pageId=\"p").append(i + 1).append("\">").append(pages[i]).append("</page>");
        }
        ReaderFixture.write(folder, files);
        ReaderFixture.write(folder, "documentInfo.xml", ReaderFixture.pdfDocumentInfo(), "document.xml",
                "<document><pages>" + spreads + "</pages><structure>" + structure + (readers == null ? "" : readers)
                        + "</structure></document>", "doc.pdf", ReaderFixture.pdf(pdfColors));
    }

    /** Writes a solid PNG of that colour (ARGB) and size. */
    public static void png(File file, int color, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    public static ReaderView reader(Activity activity) {
        ReaderView reader = ReaderFixture.find(activity, ReaderView.class);
        assertNotNull(reader);
        return reader;
    }

    /** The element of that id on the current page. */
    public static LayoutElement<?> element(Activity activity, String id) {
        ReaderView reader = reader(activity);
        LayoutElement<?> element = reader.findLayoutElementByID(id, reader.getCurrentLayoutContainer().getLayoutElements());
        assertNotNull("no element " + id, element);
        return element;
    }

    public static Bitmap shot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    /**
     * Lets the app run for about ms milliseconds while the window is drawn every few frames, as a
     * screen would (Robolectric draws nothing by itself; some views wait for a draw to go on).
     */
    public static void display(Activity activity, long ms) {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            ReaderFixture.run(30);
            root.draw(new Canvas(frame));
        }
    }

    /** Pixel at the point of the view given relative to it (0..1). */
    public static int pixel(Activity activity, View view, double x, double y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return shot(activity).getPixel(at[0] + (int) (view.getWidth() * x), at[1] + (int) (view.getHeight() * y));
    }

    /** Taps the middle of the view and waits for the tap to be confirmed. */
    public static void tap(Activity activity, View view) {
        tapAt(activity, view, 0.5, 0.5);
    }

    /** Taps the point of the view given relative to it (0..1). */
    public static void tapAt(Activity activity, View view, double x, double y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float px = (float) (at[0] + view.getWidth() * x);
        float py = (float) (at[1] + view.getHeight() * y);
        drag(activity, px, py, px, py, 1);
        display(activity, 500);
    }

    /** A horizontal swipe across the middle of the view from x1 to x2 (relative to it). */
    public static void swipe(Activity activity, View view, double x1, double x2) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float y = at[1] + view.getHeight() / 2f;
        drag(activity, (float) (at[0] + view.getWidth() * x1), y, (float) (at[0] + view.getWidth() * x2), y, 8);
        display(activity, 800);
    }

    public static void swipeLeft(Activity activity, View view) {
        swipe(activity, view, 0.8, 0.2);
    }

    /** The scene button (a scene holding actions) at that point of the current page (0..1). */
    public static LayoutElement<?> buttonAt(Activity activity, double x, double y) {
        ReaderView reader = reader(activity);
        LayoutElement<?> found = null;
        for (LayoutElement<?> element : reader.getCurrentLayoutContainer().getLayoutElements()) {
            Object description = element.getLayoutElementDescription();
            Constants.Rect frame = element.getLayoutElementDescription().getRelativeFrame();
            if (description instanceof LEImageDescription && ((LEImageDescription) description).isButton() && frame.origin.x <= x
                    && x <= frame.origin.x + frame.size.width && frame.origin.y <= y && y <= frame.origin.y + frame.size.height) {
                found = element;
            }
        }
        assertNotNull("no button at " + x + "," + y, found);
        return found;
    }

    /** A row of scene buttons along the bottom of the page, running each action XML. */
    public static String buttons(String... actions) {
        StringBuilder scenes = new StringBuilder();
        for (int i = 0; i < actions.length; i++) {
            scenes.append(scene("button" + i, 0.01 + i * 0.11, 0.88, 0.1, 0.1, actions[i]));
        }
        return scenes.toString();
    }

    /** Taps the button i of {@link #buttons} on the current page. */
    public static void press(Activity activity, int i) {
        tap(activity, buttonAt(activity, 0.06 + i * 0.11, 0.93));
    }

    /** A finger down at (x1, y1), moved in steps to (x2, y2) and lifted (window coordinates). */
    public static void drag(Activity activity, float x1, float y1, float x2, float y2, int steps) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1, y1, 0));
        long time = down;
        for (int i = 1; i < steps; i++) {
            time += 20;
            root.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps,
                    y1 + (y2 - y1) * i / steps, 0));
            ReaderFixture.run(20);
        }
        time += 20;
        if (steps > 1) {
            root.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE, x2, y2, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, time + 10, MotionEvent.ACTION_UP, x2, y2, 0));
        ReaderFixture.run(50);
    }
}
