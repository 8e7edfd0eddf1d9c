package com.ralvavan.dp.reader;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.dp.reader.engine.ReaderView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test fixture: writes a document folder and opens it in the reader the way the app does once a
 * download ends (ReaderFactory.start, then ReaderPrivateActivity with the issue id and the hash
 * that the portal would deliver for the folder).
 */
public final class ReaderFixture {

    private ReaderFixture() {
    }

    /** Writes the files (name, content, name, content…) into the folder. */
    public static File write(File folder, String... namesAndContents) throws Exception {
        for (int i = 0; i < namesAndContents.length; i += 2) {
            File file = new File(folder, namesAndContents[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
        }
        return folder;
    }

    /** documentInfo.xml with one PDF start reader reading document.xml. */
    public static String pdfDocumentInfo() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><documentInfo><readers><reader id=\"pdf\" type=\"PDF\""
                + " startReader=\"true\" fileName=\"document.xml\"/></readers><document><title>Test</title></document></documentInfo>";
    }

    /**
     * A PDF of 768x1024 pages: page i is filled with colors[i] ("r g b" in 0..1) and holds a blue
     * rectangle at (300, 400, 168, 224) from its bottom-left corner.
     */
    public static String pdf(String... colors) {
        List<String> objects = new ArrayList<String>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        for (String color : colors) {
            String content = color + " rg 0 0 768 1024 re f 0 0 1 rg 300 400 168 224 re f";
            kids.append(objects.size() + 1).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 768 1024] /Contents " + (objects.size() + 2) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + colors.length + " >>");
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<Integer>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString();
    }

    /** The hash the portal delivers for a document folder and issue (see CheckHashAsyncTask). */
    public static String androidHash(File folder, String issueId) throws Exception {
        List<File> files = new ArrayList<File>();
        collect(folder, files);
        Collections.sort(files);
        StringBuilder hashes = new StringBuilder();
        for (File file : files) {
            if (file.getName().equals(".nomedia") || file.getName().equals(".readerpersistence")) {
                continue;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            String name = file.getName();
            if (!name.endsWith(".xml") && !name.endsWith(".proj") && data.length > 40 * 1024) {
                data = java.util.Arrays.copyOf(data, 40 * 1024);
            }
            hashes.append(md5(data));
        }
        String packageHash = md5(hashes.toString().getBytes(StandardCharsets.UTF_8));
        return md5((RuntimeEnvironment.getApplication().getPackageName() + issueId + packageHash).getBytes(StandardCharsets.UTF_8));
    }

    private static void collect(File dir, List<File> files) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                if (!child.getName().startsWith(".")) {
                    collect(child, files);
                }
            } else {
                files.add(child);
            }
        }
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The intent ReaderFactory.start gives for the folder, redirected as ZaveReaderActivity does. */
    public static Intent readerIntent(File folder, String issueId, String hash) {
        final Intent[] result = new Intent[1];
        ReaderFactory factory = new ReaderFactory(RuntimeEnvironment.getApplication(), folder.getAbsolutePath());
        factory.putExtraIntegrityInfo(hash, issueId);
        factory.start(new IReaderFactory.EventsListener<Intent>() {
            @Override
            public void onDocTypeDetermined(Intent intent) {
                result[0] = intent;
            }

            @Override
            public void onDocTypeDeterminationException(Exception e) {
                throw new AssertionError(e);
            }
        });
        for (int i = 0; i < 2000 && result[0] == null; i++) {
            run(5);
        }
        assertNotNull("ReaderFactory gave no intent", result[0]);
        Intent intent = result[0];
        if (intent.getComponent().getClassName().equals(ReaderActivity.class.getName())) {
            intent.setClass(RuntimeEnvironment.getApplication(), ReaderPrivateActivity.class);
        }
        return intent;
    }

    /** Opens the folder in the reader with the right hash and waits until its first page shows. */
    public static ActivityController<ReaderPrivateActivity> open(File folder, String issueId) throws Exception {
        return open(readerIntent(folder, issueId, androidHash(folder, issueId)));
    }

    public static ActivityController<ReaderPrivateActivity> open(Intent intent) {
        ActivityController<ReaderPrivateActivity> controller = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup().visible();
        OPENED.add(controller);
        for (int i = 0; i < 300 && find(controller.get(), ReaderView.class) == null; i++) {
            run(10);
        }
        run(1000);
        return controller;
    }

    private static final List<ActivityController<ReaderPrivateActivity>> OPENED = new ArrayList<ActivityController<ReaderPrivateActivity>>();

    /**
     * Closes every reader opened by {@link #open} and still running, as leaving it does (finish
     * releases the reader's process-wide state: event well, caches, renderers). Call it after a
     * test that opens readers: that state outlives the test otherwise.
     */
    public static void closeAll() {
        for (ActivityController<ReaderPrivateActivity> controller : OPENED) {
            if (!controller.get().isFinishing()) {
                controller.get().finish();
            }
        }
        OPENED.clear();
        run(50);
    }

    /** Lets the main looper and the app's worker threads run for about ms milliseconds. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** First view of the type in the activity's window, or null. */
    public static <T extends View> T find(Activity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type);
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A one-finger drag over the window from (x0, y0) to (x1, y1), then lets the reader settle. */
    public static void drag(Activity activity, float x0, float y0, float x1, float y1) {
        View root = activity.getWindow().getDecorView();
        long down = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            run(20);
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        run(1500);
    }

    /** The window as drawn now. */
    public static android.graphics.Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(shot));
        return shot;
    }
}
