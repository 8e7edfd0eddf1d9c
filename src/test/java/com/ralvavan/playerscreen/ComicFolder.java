/*
 * Builds a small two-page test comic on disk and opens its folder the way the app does.
 * writeTwoPageComic draws both pages with fill, writes them out with png, then writes the
 * comicInfo.xml that describes them with write. readerIntent wraps startReader, which turns
 * ReaderFactory's listener callback into a return value by running the main looper until an answer
 * arrives.
 */
package com.ralvavan.playerscreen;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.ralvavan.dp.reader.ReaderFactory;
import com.ralvavan.dp.reader.engine.IReaderFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Test comics written on disk, and the app's way to open them (ReaderFactory.start).
 *
 * The comic of {@link #writeTwoPageComic}: page p1 (640x940) has scene s1 (the top 640x300, red on
 * its left half = shot s1a, green on its right half = shot s1b), scene s2 (blue, 320x300 below
 * s1a) and scene s3 (yellow, 320x300 below s1b); page p2 is all magenta.
 */
public final class ComicFolder {

    /**
     * These are the exact ARGB values painted on the pages, so a test can compare screen pixels
     * against them with ==.
     */
    public static final int RED = Color.RED;
    public static final int GREEN = Color.GREEN;
    public static final int BLUE = Color.BLUE;
    public static final int YELLOW = Color.YELLOW;
    public static final int MAGENTA = Color.MAGENTA;

    private ComicFolder() {
    }

    /**
     * devices goes into the XML unchanged right after the opening comic tag, so it must be
     * well-formed XML or empty; the folder passed in is returned so calls can be chained.
     */
    public static File writeTwoPageComic(File folder, String devices) throws Exception {
        new File(folder, "pages").mkdirs();
        Bitmap p1 = Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(p1);
        // Dark grey fills whatever the four rectangles leave, here rows 600 to 940, so that strip
        // holds none of the test colours.
        canvas.drawColor(Color.DKGRAY);
        // Each rectangle covers 320x300 = 96000 pixels of one colour, which is the count a test
        // sees for a shot framed at full size.
        fill(canvas, 0, 0, 320, 300, RED);
        fill(canvas, 320, 0, 640, 300, GREEN);
        fill(canvas, 0, 300, 320, 600, BLUE);
        fill(canvas, 320, 300, 640, 600, YELLOW);
        png(p1, new File(folder, "pages/p1.png"));
        Bitmap p2 = Bitmap.createBitmap(640, 940, Bitmap.Config.ARGB_8888);
        p2.eraseColor(MAGENTA);
        png(p2, new File(folder, "pages/p2.png"));
        // Scene coordinates are page pixels, while shot coordinates are fractions of their scene:
        // s1b at x=0.5 with width 0.5 spans pixels 320 to 640 of the 640 wide s1.
        write(new File(folder, "comicInfo.xml"), "<comic id=\"c1\" title=\"Test comic\">" + devices
                + "<page id=\"p1\" file=\"pages/p1.png\" width=\"640\" height=\"940\">"
                + "<scene id=\"s1\" x=\"0\" y=\"0\" width=\"640\" height=\"300\">"
                + "<shot id=\"s1a\" x=\"0\" y=\"0\" width=\"0.5\" height=\"1\"/>"
                + "<shot id=\"s1b\" x=\"0.5\" y=\"0\" width=\"0.5\" height=\"1\"/>"
                + "</scene>"
                + "<scene id=\"s2\" x=\"0\" y=\"300\" width=\"320\" height=\"300\"/>"
                + "<scene id=\"s3\" x=\"320\" y=\"300\" width=\"320\" height=\"300\"/>"
                + "</page>"
                + "<page id=\"p2\" file=\"pages/p2.png\" width=\"640\" height=\"940\"/>"
                + "</comic>");
        return folder;
    }

    public static void write(File file, String text) throws Exception {
        // Missing parent folders are created first, and an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void fill(Canvas canvas, int left, int top, int right, int bottom, int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private static void png(Bitmap bitmap, File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the decoded page keeps the exact colours the tests compare.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The intent ReaderFactory gives for the folder, as the app starts a document.
     */
    public static Intent readerIntent(Context context, File folder) {
        // The result is either the Intent or the Exception that the listener received.
        Object result = startReader(context, folder);
        if (result instanceof Exception) {
            throw new AssertionError("ReaderFactory failed", (Exception) result);
        }
        return (Intent) result;
    }

    /**
     * What ReaderFactory.start reports for the folder: its intent, or its exception.
     */
    public static Object startReader(Context context, File folder) {
        // The listener stores whichever answer it gets in an AtomicReference, so the polling loop
        // below reads it even if it was written on another thread.
        final AtomicReference<Object> result = new AtomicReference<Object>();
        new ReaderFactory(context, folder.getAbsolutePath()).start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                result.set(intent);
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                result.set(e);
            }
        });
        // The wait lasts at most 10 seconds; each round runs pending main-looper tasks and then
        // sleeps 5 ms so work elsewhere can progress.
        long end = System.currentTimeMillis() + 10000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
        // A null result after the time-out fails the test.
        assertNotNull("ReaderFactory did not answer", result.get());
        return result.get();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see it; the sleep simply ends
            // early.
            Thread.currentThread().interrupt();
        }
    }
}
