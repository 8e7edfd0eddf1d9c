package com.ralvavan.dp.template.zavereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.grupoasis.cevaturquia.R;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.template.zavereader.activities.ZaveReaderActivity;
import com.ralvavan.dp.template.zavereader.widget.ProgressionTaskView;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's start screen: the launcher waits for the portal connection (which needs the licence,
 * never made here), and the download that follows it, started as the code after the licence does
 * with ZaveReaderController.downloadZave and a zave served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZaveReaderStartTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private HttpServer _server;
    private volatile byte[] _zave;
    private volatile boolean _slow;
    private File _zaves;

    @Before
    public void setUp() throws Exception {
        // a fresh download manager, as in a new process (it is a process-wide singleton)
        Field instance = ZaveDownloadManager.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        _zaves = _tmp.newFolder("zaves");
        ZaveDownloadManager.getInstance(RuntimeEnvironment.getApplication())
                .setZaveDestinationPathBuilder((c, issueId) -> new File(_zaves, issueId).getAbsolutePath());
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);

        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            byte[] body = _zave;
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < body.length; i += 1024) {
                    out.write(body, i, Math.min(1024, body.length - i));
                    out.flush();
                    if (_slow) {
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the client went away (cancel)
            }
            exchange.close();
        });
        _server.start();
    }

    @After
    public void tearDown() {
        _server.stop(0);
    }

    private String url() {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + "/issue.zave";
    }

    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.ISO_8859_1));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static ZaveReaderActivity start() {
        return Robolectric.buildActivity(ZaveReaderActivity.class).setup().get();
    }

    private static ProgressionTaskView progression(ZaveReaderActivity activity) {
        ProgressionTaskView view = ReaderFixture.find(activity, ProgressionTaskView.class);
        assertNotNull("no progress screen", view);
        return view;
    }

    private static Button cancelButton(ZaveReaderActivity activity) {
        return ReaderFixture.find(progression(activity), Button.class);
    }

    /** The controller the screen made: its progress view forwards the Cancel button to it. */
    private static ZaveReaderController controller(ZaveReaderActivity activity) {
        return (ZaveReaderController) shadowOf(cancelButton(activity)).getOnClickListener();
    }

    private static void waitUntil(String what, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            ReaderFixture.run(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static Intent startedReader(ZaveReaderActivity activity) {
        Intent reader = null;
        for (int i = 0; i < 100 && reader == null; i++) {
            reader = shadowOf(activity).getNextStartedActivity();
            ReaderFixture.run(20);
        }
        assertNotNull("no reader started", reader);
        return reader;
    }

    @Test
    public void theLauncherShowsTheWaitPanelAndWaitsForTheLicence() {
        // as on a new start of the process
        ConnectionGlobals.MARKET_TYPE_ID = "4";
        ConnectionGlobals.APPLICATION_LICENCE_TYPE.add("stale");
        ZaveReaderApplication application = (ZaveReaderApplication) RuntimeEnvironment.getApplication();
        application.onCreate();
        assertEquals("2", ConnectionGlobals.MARKET_TYPE_ID);
        assertEquals(Arrays.asList("com.ralvavan.appfactory.googleplay.singledoc"), ConnectionGlobals.APPLICATION_LICENCE_TYPE);

        ZaveReaderActivity activity = start();
        ReaderFixture.run(300);

        ProgressionTaskView view = progression(activity);
        ViewSwitcher switcher = ReaderFixture.find(view, ViewSwitcher.class);
        // (Robolectric's ViewAnimator stand-in does not tell which panel shows before a switch;
        // the download panel stays hidden)
        ViewGroup waitPanel = (ViewGroup) ((ViewGroup) switcher.getChildAt(0)).getChildAt(0);
        assertTrue("the wait panel spins", ((ProgressBar) waitPanel.getChildAt(0)).isIndeterminate());
        assertNotNull("resources bound", waitPanel.getBackground());
        assertEquals(View.GONE, switcher.getChildAt(1).getVisibility());
        assertNotNull("the controller is bound to the Cancel button", controller(activity));
        assertFalse(ConnectionHelper.getInstance(activity).isInitialized());
        assertNull("no error while waiting", ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(activity.isFinishing());
        activity.finish();
    }

    @Test
    public void aDownloadedZaveIsUnzippedAndOpenedWithItsIssueAndHash() throws Exception {
        _zave = zip("documentInfo.xml", ReaderFixture.pdfDocumentInfo(), "document.xml",
                "<document><pages><spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\""
                        + " width=\"768\" height=\"1024\"/></pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0"));
        ZaveReaderActivity activity = start();
        ProgressionTaskView view = progression(activity);
        ViewSwitcher switcher = ReaderFixture.find(view, ViewSwitcher.class);
        String issueId = activity.getString(R.string.afdptzr_public_issue_id);

        controller(activity).downloadZave("hash-42", url());
        waitUntil("the screen does not close", () -> activity.isFinishing());

        assertEquals("the download panel showed", View.VISIBLE, switcher.getChildAt(1).getVisibility());
        File folder = new File(_zaves, issueId);
        assertTrue("unzipped", new File(folder, "doc.pdf").exists());
        Intent reader = startedReader(activity);
        assertEquals(ReaderPrivateActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(folder.getAbsolutePath(), reader.getStringExtra("ExtraDocumentPath"));
        assertEquals(issueId, reader.getStringExtra("ExtraIssueID"));
        assertEquals("hash-42", reader.getStringExtra("ExtraAndroidHash"));
    }

    @Test
    public void aScreenTurnedDuringTheDownloadOpensTheReaderOnce() throws Exception {
        // a zave that takes about half a second to download
        byte[] padding = new byte[10 * 1024];
        new java.util.Random(1).nextBytes(padding);
        _slow = true;
        _zave = zip("documentInfo.xml", ReaderFixture.pdfDocumentInfo(), "padding.bin", new String(padding, StandardCharsets.ISO_8859_1));
        ActivityController<ZaveReaderActivity> screen = Robolectric.buildActivity(ZaveReaderActivity.class).setup();
        controller(screen.get()).downloadZave("hash-42", url());

        screen.recreate();
        ZaveReaderActivity turned = screen.get();
        waitUntil("the screen does not close", () -> turned.isFinishing());
        ReaderFixture.run(1000);

        assertNotNull(startedReader(turned));
        assertNull("a second reader", shadowOf(turned).getNextStartedActivity());
    }

    @Test
    public void aNewVersionIsOfferedNoOpensTheKeptOneAndYesDownloadsIt() throws Exception {
        ConnectionError ok = ConnectionErrorFactory.getInstance(RuntimeEnvironment.getApplication())
                .getError(ConnectionError.ConnectionErrorType.NoError);
        ZaveReaderActivity first = start();
        String issueId = first.getString(R.string.afdptzr_public_issue_id);
        _zave = zip("documentInfo.xml", ReaderFixture.pdfDocumentInfo(), "version.txt", "1");
        controller(first).onIssueSourceFinished(issueId, url(), "hash-1", "SINGLE_PART", ok);
        assertEquals("hash-1", startedReader(first).getStringExtra("ExtraAndroidHash"));

        // the next starts: the portal delivers version 2, the user answers No, presses back, then Yes
        _zave = zip("documentInfo.xml", ReaderFixture.pdfDocumentInfo(), "version.txt", "2");
        for (int answer : new int[] {DialogInterface.BUTTON_NEGATIVE, 0, DialogInterface.BUTTON_POSITIVE}) {
            ZaveReaderActivity next = start();
            controller(next).onIssueSourceFinished(issueId, url(), "hash-2", "SINGLE_PART", ok);
            if (answer == 0) {
                ShadowAlertDialog.getLatestAlertDialog().cancel();
            } else {
                ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
            }
            boolean yes = answer == DialogInterface.BUTTON_POSITIVE;
            assertEquals(yes ? "hash-2" : "hash-1", startedReader(next).getStringExtra("ExtraAndroidHash"));
            assertEquals(yes ? "2" : "1", new String(Files.readAllBytes(new File(_zaves, issueId + "/version.txt").toPath())));
        }
    }

    @Test
    public void aNewVersionReplacesAnOldDownloadThatNeverFinished() throws Exception {
        ConnectionError ok = ConnectionErrorFactory.getInstance(RuntimeEnvironment.getApplication())
                .getError(ConnectionError.ConnectionErrorType.NoError);
        new ZaveReaderPreferences(RuntimeEnvironment.getApplication()).commitHash("hash-1");
        _zave = zip("documentInfo.xml", ReaderFixture.pdfDocumentInfo(), "version.txt", "2");
        ZaveReaderActivity activity = start();

        controller(activity).onIssueSourceFinished(activity.getString(R.string.afdptzr_public_issue_id), url(), "hash-2", "SINGLE_PART", ok);

        assertEquals("hash-2", startedReader(activity).getStringExtra("ExtraAndroidHash"));
    }

    /** WCAG's contrast ratio of two colours. */
    private static double contrast(int a, int b) {
        double la = Color.luminance(a) + 0.05;
        double lb = Color.luminance(b) + 0.05;
        return Math.max(la, lb) / Math.min(la, lb);
    }

    @Test
    public void theProgressLabelAndBarShowOnTheirPanel() {
        ZaveReaderActivity activity = start();
        ViewSwitcher switcher = ReaderFixture.find(progression(activity), ViewSwitcher.class);
        TextView label = ReaderFixture.find(switcher.getChildAt(1), TextView.class);
        Drawable panel = ((View) label.getParent()).getBackground();
        Bitmap drawn = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        panel.setBounds(0, 0, 4, 4);
        panel.draw(new Canvas(drawn));
        int panelColor = drawn.getPixel(2, 2);
        assertTrue("label " + contrast(label.getCurrentTextColor(), panelColor), contrast(label.getCurrentTextColor(), panelColor) >= 4.5);

        // the bar half full, drawn on the panel: its fill and its empty track stand out
        ProgressBar bar = ReaderFixture.find(switcher.getChildAt(1), ProgressBar.class);
        bar.setProgress(50);
        bar.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(16, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 200, 16);
        Bitmap barDrawn = Bitmap.createBitmap(200, 16, Bitmap.Config.ARGB_8888);
        barDrawn.eraseColor(panelColor);
        bar.draw(new Canvas(barDrawn));
        double fill = contrast(barDrawn.getPixel(10, 8), panelColor);
        double track = contrast(barDrawn.getPixel(190, 8), panelColor);
        assertTrue("fill " + fill, fill >= 3);
        assertTrue("track " + track, track > 1.1);
        activity.finish();
    }

    @Test
    public void cancelAsksAndYesCancelsTheDownloadAndCloses() throws Exception {
        _slow = true;
        _zave = new byte[300 * 1024];
        ZaveReaderActivity activity = start();
        ViewSwitcher switcher = ReaderFixture.find(progression(activity), ViewSwitcher.class);

        controller(activity).downloadZave("hash-42", url());
        waitUntil("no progress shown", () -> switcher.getChildAt(1).getVisibility() == View.VISIBLE);
        cancelButton(activity).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("Cancel does not ask", dialog);
        assertEquals(activity.getString(R.string.afdptzr_dialog_title_cancel), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the screen stays open", () -> activity.isFinishing());

        String issueId = activity.getString(R.string.afdptzr_public_issue_id);
        assertNull(ZaveDownloadManager.getInstance(activity).getTaskFromIssueId(issueId));
        assertNull("no reader started", shadowOf(activity).getNextStartedActivity());
    }
}
