/*
 * Serves zave archives from an in-process HttpServer on a free local port and drives
 * ZaveDownloadManager against it. Each test first fills _files with response bodies keyed by
 * request path and calls getZave. It then waits in waitFor for an event string that the listener
 * registered in setUp appends to _events. Downloads are written under a temporary folder through
 * the destination path builder. The tests then check the unzipped files, the .downloaded marker,
 * the listener events and any end task passed to getZave.
 */
package com.ralvavan.utils.zave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Downloads zaves served by a local HTTP server through the app's download manager. */
@RunWith(RobolectricTestRunner.class)
public class ZaveDownloadManagerTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private HttpServer _server;
    /**
     * The server thread reads this map on each request, so tests fill it before calling getZave.
     */
    private final Map<String, byte[]> _files = new HashMap<String, byte[]>();
    /**
     * This is volatile because the server thread checks it after every chunk it writes.
     */
    private volatile boolean _slow;
    private ZaveDownloadManager _manager;
    /**
     * Entries have the form kind:id, plus a flag for the first-part event. Progress entries carry
     * only the global percentage.
     */
    private final List<String> _events = new ArrayList<String>();
    private Exception _exception;

    @Before
    public void setUp() throws Exception {
        // free space on the device's storage, which DownloadUrlTask checks
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Port 0 lets the system pick a free port, which url reads back. Backlog 0 asks for the
        // default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            // Only the path is looked up, so any query string is ignored. An unknown path gets a
            // 404 with no body, since the length is -1.
            byte[] body = _files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The body goes out in 1024-byte chunks with a flush after each one. When
                    // _slow is set, each chunk also waits 50 ms. A 200 KB body thus takes about
                    // 200 × 50 ms = 10 s, which leaves time to cancel.
                    for (int i = 0; i < body.length; i += 1024) {
                        out.write(body, i, Math.min(1024, body.length - i));
                        out.flush();
                        if (_slow) {
                            sleep(50);
                        }
                    }
                } catch (Exception e) {
                    // the client went away (cancel)
                }
            }
            exchange.close();
        });
        _server.start();
        Context context = RuntimeEnvironment.getApplication();
        final File root = _tmp.newFolder("zaves");
        _manager = ZaveDownloadManager.getInstance(context);
        // Each issue's destination is a folder named by its issue id inside the temporary root.
        _manager.setZaveDestinationPathBuilder((c, issueId) -> new File(root, issueId).getAbsolutePath());
        _manager.addListener(new ZaveDownloadManager.ZaveDownloadListener() {
            public void onFirstPartCompleted(String id, boolean multiple) { _events.add("first:" + id + ":" + multiple); }
            public void onCompleted(String id) { _events.add("completed:" + id); }
            public void onCanceled(String id) { _events.add("canceled:" + id); }
            public void onExceptionOccurred(String id, Exception e) { _exception = e; _events.add("exception:" + id); }
            public void onProgressChanged(String id, int global, int first) { _events.add("progress:" + global); }
        });
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    /**
     * Arguments come in pairs of entry name and text. For example, zip("a.txt", "x") gives one
     * entry, while an odd count fails on the missing text.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polls for up to 20 s. Each round runs the tasks queued on Robolectric's paused main looper,
     * so callbacks posted there are delivered, then sleeps 10 ms. On timeout the assertion message
     * lists every event seen.
     */
    private void waitFor(String event) {
        long end = System.currentTimeMillis() + 20000;
        while (!_events.contains(event) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("no " + event + " in " + _events, _events.contains(event));
    }

    @Test
    public void downloadsAndUnzipsASinglePartZave() throws Exception {
        _files.put("/single.zave", zip("documentInfo.xml", "<documentInfo/>", "pages/page1.txt", "hello"));
        final List<String> chained = new ArrayList<String>();
        // The task is passed as getZave's last argument, and the test counts how many times it
        // runs.
        Task<String[], SimpleProgress, String> after = new Task<String[], SimpleProgress, String>() {
            @Override
            protected String process(String[] param) {
                chained.add("ran");
                return null;
            }
        };

        _manager.getZave(RuntimeEnvironment.getApplication(), "single", url("/single.zave"), null,
                ZaveDownloadManager.ZaveType.SINGLEPART, null, after);
        waitFor("completed:single");

        File folder = new File(_manager.getFinalDestPath("single"));
        assertEquals("hello", new String(Files.readAllBytes(new File(folder, "pages/page1.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder, ".downloaded").exists());
        assertFalse("the archive is removed after unzip", new File(folder.getPath() + ".zave").exists());
        // The manager reports the issue as downloaded, matching the .downloaded marker checked
        // above.
        assertTrue(_manager.isDownloaded("single"));
        assertTrue(_events.toString(), _events.contains("progress:100"));
        assertEquals(1, chained.size());
    }

    @Test
    public void downloadsTheFirstPartThenTheParts() throws Exception {
        // The first part's documentInfo.xml names one part, p1, with the path p1.zave. The server
        // offers it next to first.zave, at /multi/p1.zave.
        _files.put("/multi/first.zave", zip("documentInfo.xml",
                "<documentInfo><resources><part id=\"p1\" path=\"p1.zave\"/></resources></documentInfo>"));
        _files.put("/multi/p1.zave", zip("page.txt", "part one"));
        // The final path is taken before the download starts, so the end task can look for the
        // marker in it.
        final File folder = new File(_manager.getFinalDestPath("multi"));
        final List<Boolean> chained = new ArrayList<Boolean>();
        Task<String[], SimpleProgress, String> after = new Task<String[], SimpleProgress, String>() {
            @Override
            protected String process(String[] param) {
                // Records whether the .downloaded marker already exists at the moment the end task
                // runs.
                chained.add(new File(folder, ".downloaded").exists());
                return null;
            }
        };

        _manager.getZave(RuntimeEnvironment.getApplication(), "multi", url("/multi/first.zave"), null,
                ZaveDownloadManager.ZaveType.MULTIPART, null, after);
        waitFor("completed:multi");

        // The first-part event, reporting multiple parts, must come before completion.
        assertTrue(_events.toString(), _events.indexOf("first:multi:true") < _events.indexOf("completed:multi"));
        // Each part is unzipped into .zavepart/<part id>/ inside the issue folder.
        assertEquals("part one", new String(Files.readAllBytes(new File(folder, ".zavepart/p1/page.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(folder, ".downloaded").exists());
        // the caller's end task runs once, after the last part
        assertEquals(Arrays.asList(true), chained);
    }

    @Test
    public void aDocumentInfoWrittenOnSeveralLinesGivesOnlyItsElementsAsParts() throws Exception {
        // The same kind of part list as above, but indented over several lines and with two parts.
        // Receiving p2 shows that the second part element is found.
        _files.put("/lines/first.zave", zip("documentInfo.xml", "<documentInfo>\n  <resources>\n"
                + "    <part id=\"p1\" path=\"p1.zave\"/>\n    <part id=\"p2\" path=\"p2.zave\"/>\n  </resources>\n</documentInfo>\n"));
        _files.put("/lines/p1.zave", zip("page.txt", "part one"));
        _files.put("/lines/p2.zave", zip("page.txt", "part two"));

        _manager.getZave(RuntimeEnvironment.getApplication(), "lines", url("/lines/first.zave"), null,
                ZaveDownloadManager.ZaveType.MULTIPART, null, null);
        waitFor("completed:lines");

        File folder = new File(_manager.getFinalDestPath("lines"));
        assertEquals("part two", new String(Files.readAllBytes(new File(folder, ".zavepart/p2/page.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        _slow = true;
        // 200 KB of zero bytes sent slowly, about 10 s in all, so the download is still running
        // when it is cancelled.
        _files.put("/slow.zave", new byte[200 * 1024]);

        _manager.getZave(RuntimeEnvironment.getApplication(), "slow", url("/slow.zave"), null,
                ZaveDownloadManager.ZaveType.SINGLEPART, null, null);
        // The first progress event shows the download task is running and can be looked up by
        // issue id.
        waitFor("progress:0");
        Task<?, ?, ?> task = _manager.getTaskFromIssueId("slow");
        assertNotNull(task);
        task.cancel(false);
        waitFor("canceled:slow");

        assertFalse(_events.contains("completed:slow"));
        // Nothing is left at the issue's destination after the cancel.
        assertFalse(new File(_manager.getFinalDestPath("slow")).exists());
    }

    @Test
    public void reportsAMissingZave() {
        // The path is not in _files, so the server answers 404 with an empty body.
        _manager.getZave(RuntimeEnvironment.getApplication(), "missing", url("/missing.zave"), null,
                ZaveDownloadManager.ZaveType.SINGLEPART, null, null);
        waitFor("exception:missing");

        assertNotNull(_exception);
        assertFalse(_events.contains("completed:missing"));
        assertFalse(new File(_manager.getFinalDestPath("missing")).exists());
        // After the failure the issue id no longer maps to a task.
        assertNull(_manager.getTaskFromIssueId("missing"));
    }

    @Test
    public void anErrorPageIsReportedAndNotKeptAsTheZave() {
        // HttpServer picks the context with the longest matching prefix, so this handler takes
        // /gone.zave over the root one. It sends a 404 that still has an HTML body.
        _server.createContext("/gone.zave", exchange -> {
            byte[] page = "<html>gone</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        _manager.getZave(RuntimeEnvironment.getApplication(), "gone", url("/gone.zave"), null,
                ZaveDownloadManager.ZaveType.SINGLEPART, null, null);
        waitFor("exception:gone");

        assertTrue(_exception.getMessage(), _exception.getMessage().contains("404"));
        // The archive is downloaded to the destination path plus .zave, and after the error no
        // file is kept there.
        assertFalse(new File(_manager.getFinalDestPath("gone") + ".zave").exists());
    }

    @Test
    public void anIssueLackingSomeOfItsPartsOpensOfflineWithoutBeingMarkedDownloaded() throws Exception {
        // The issue folder is set up by hand, with a documentInfo.xml naming part p1 but no p1
        // content.
        File folder = new File(_manager.getFinalDestPath("partial"));
        folder.mkdirs();
        Files.write(new File(folder, "documentInfo.xml").toPath(),
                "<documentInfo><resources><part id=\"p1\" path=\"p1.zave\"/></resources></documentInfo>".getBytes(StandardCharsets.UTF_8));

        // offline, the start screen asks for the stored issue with no address and no known kind
        _manager.getZave(RuntimeEnvironment.getApplication(), "partial", "", null,
                ZaveDownloadManager.ZaveType.SINGLEPART, null, null);
        // Even with a part missing, opening reports completion.
        waitFor("completed:partial");

        assertFalse(new File(folder, ".downloaded").exists());
        assertFalse(_manager.isDownloaded("partial"));
    }
}
