package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.reflow.ReflowWebJavascriptInterface;
import com.ralvavan.dp.reader.reflow.ReflowWebViewActivity;
import com.ralvavan.utils.DisplayStateType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

/** Guided reading and smart zoom over the reading motions of a page, from a double tap. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderGuidedReadingTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Rule
    public OpenReaders _readers = new OpenReaders();

    /**
     * Page 1 (red, blue rectangle over 0.39..0.61 of it) reads zone s1 (around the blue rectangle) then
     * s2 (red, top left); s3 (red, bottom left) is a smart-zoom motion.
     */
    private File document() throws Exception {
        return ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>"
                        + "<spread pageId=\"0\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                        + "<spread pageId=\"1\" id=\"p2\" name=\"2\" fileName=\"doc.pdf\" indexInPdf=\"1\" width=\"768\" height=\"1024\"/>"
                        + "</pages><structure><page pageId=\"0\">"
                        + "<scene id=\"s1\" x=\"0.35\" y=\"0.35\" width=\"0.3\" height=\"0.3\"/>"
                        + "<scene id=\"s2\" x=\"0.05\" y=\"0.05\" width=\"0.25\" height=\"0.2\"/>"
                        + "<scene id=\"s3\" x=\"0.05\" y=\"0.75\" width=\"0.25\" height=\"0.2\"/>"
                        + "</page>"
                        + "<reader type=\"711\" scene_list=\"s1,s2\"><smartReading/></reader>"
                        + "<reader type=\"730\" scene_list=\"s3\"><smartZooming/></reader>"
                        + "</structure></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0"));
    }

    /** Screen point of a point of the page given relative to it. */
    private static float[] onPage(ReaderPrivateActivity reader, double x, double y) {
        LayoutContainer page = ReaderFixture.find(reader, ReaderView.class).getCurrentLayoutContainer();
        int[] location = new int[2];
        page.getLocationOnScreen(location);
        View content = page.getChildAt(0);
        return new float[] { (float) (location[0] + content.getLeft() + x * content.getWidth()),
                (float) (location[1] + content.getTop() + y * content.getHeight()) };
    }

    /** Double-taps zone s1 in the page's centre, which starts guided reading there. */
    private static void startGuidedReading(ReaderPrivateActivity reader) {
        float[] s1 = onPage(reader, 0.5, 0.5);
        Gestures.doubleTap(reader, s1[0], s1[1]);
        ReaderFixture.run(1500);
    }

    private static int centre(ReaderPrivateActivity reader) {
        Bitmap shot = Gestures.shot(reader);
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2);
    }

    private static View button(ReaderPrivateActivity reader, int descriptionId) {
        RMNavigationBar bar = reader.getReaderBarManager().getRMNavigationBar();
        String description = reader.getString(descriptionId);
        for (View v : Gestures.all(bar)) {
            if (description.equals(v.getContentDescription())) {
                return v;
            }
        }
        throw new AssertionError("no button " + description);
    }

    @Test
    public void aDoubleTapStartsGuidedReadingAndTheBarMovesThroughTheZones() throws Exception {
        ReaderPrivateActivity reader = _readers.open(document());
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        ReadingMotionNavigator navigator = readerView.getReadingMotionNavigator();
        startGuidedReading(reader);

        assertTrue(navigator.isRunning());
        assertEquals(DisplayStateType.ADDED, reader.getReaderBarManager().getRMNavigationBar().getDisplayStateType());
        double zoneScale = readerView.getCurrentLayoutContainer().getScale();
        assertTrue("scale " + zoneScale, zoneScale > 1.5);
        assertEquals(Color.BLUE, centre(reader));

        button(reader, R.string.afdpreader_rm_next).performClick();
        ReaderFixture.run(1500);
        assertEquals(Color.RED, centre(reader));

        button(reader, R.string.afdpreader_rm_previous).performClick();
        ReaderFixture.run(1500);
        assertEquals(Color.BLUE, centre(reader));

        button(reader, R.string.afdpreader_rm_zoom_in).performClick();
        ReaderFixture.run(1500);
        assertTrue(readerView.getCurrentLayoutContainer().getScale() > zoneScale);

        button(reader, R.string.afdpreader_rm_close).performClick();
        ReaderFixture.run(1500);
        assertFalse(navigator.isRunning());
        assertEquals(DisplayStateType.REMOVED, reader.getReaderBarManager().getRMNavigationBar().getDisplayStateType());
        assertEquals(1.0, readerView.getCurrentLayoutContainer().getScale(), 0.01);
    }

    @Test
    public void allTheBarsButtonsAreOnAPhoneScreen() throws Exception {
        ReaderPrivateActivity reader = _readers.open(document());
        startGuidedReading(reader);

        int screenWidth = reader.getWindow().getDecorView().getWidth();
        assertEquals(320, screenWidth);
        // the first and the last of the row
        for (int id : new int[] { R.string.afdpreader_rm_first, R.string.afdpreader_rm_close }) {
            int[] at = new int[2];
            button(reader, id).getLocationOnScreen(at);
            assertTrue(reader.getString(id) + " at " + at[0], at[0] >= 0 && at[0] + button(reader, id).getWidth() <= screenWidth);
        }
    }

    @Test
    public void guidedReadingGoesOnToTheNextPageAndItsButtonsStopAtTheEnds() throws Exception {
        File doc = ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>"
                        + "<spread pageId=\"0\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                        + "<spread pageId=\"1\" id=\"p2\" name=\"2\" fileName=\"doc.pdf\" indexInPdf=\"1\" width=\"768\" height=\"1024\"/>"
                        + "</pages><structure>"
                        + "<page pageId=\"0\"><scene id=\"s1\" x=\"0.35\" y=\"0.35\" width=\"0.3\" height=\"0.3\"/>"
                        + "<scene id=\"s2\" x=\"0.05\" y=\"0.05\" width=\"0.25\" height=\"0.2\"/></page>"
                        + "<page pageId=\"1\"><scene id=\"s3\" x=\"0.35\" y=\"0.35\" width=\"0.3\" height=\"0.3\"/></page>"
                        + "<reader type=\"711\" scene_list=\"s1,s2,s3\"><smartReading/></reader>"
                        + "</structure></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0"));
        ReaderPrivateActivity reader = _readers.open(doc);
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        startGuidedReading(reader);
        assertFalse(button(reader, R.string.afdpreader_rm_previous).isEnabled());
        assertTrue(button(reader, R.string.afdpreader_rm_next).isEnabled());

        button(reader, R.string.afdpreader_rm_next).performClick();
        ReaderFixture.run(1500);
        assertEquals(0, readerView.getCurrentArticleIndex());
        assertTrue(button(reader, R.string.afdpreader_rm_previous).isEnabled());

        // the last zone is on the next page: the reader turns the page and zooms on it
        button(reader, R.string.afdpreader_rm_next).performClick();
        ReaderFixture.run(3000);
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertTrue(readerView.getReadingMotionNavigator().isRunning());
        assertTrue(readerView.getCurrentLayoutContainer().getScale() > 1.5);
        assertEquals(Color.BLUE, centre(reader));
        assertFalse(button(reader, R.string.afdpreader_rm_next).isEnabled());
    }

    @Test
    public void aDoubleTapOnASmartZoomMotionZoomsThere() throws Exception {
        ReaderPrivateActivity reader = _readers.open(document());
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        float[] s3 = onPage(reader, 0.175, 0.85);
        Gestures.doubleTap(reader, s3[0], s3[1]);
        ReaderFixture.run(1500);

        assertTrue(readerView.getCurrentLayoutContainer().getScale() > 1.5);
        assertEquals(DisplayStateType.REMOVED, reader.getReaderBarManager().getRMNavigationBar().getDisplayStateType());
        assertEquals(Color.RED, centre(reader));
    }

    /** Scene s1 on page 1 and s2 on page 2 are linked to the articles a1 and a2 of a reflow reader. */
    private File reflowDocument() throws Exception {
        return ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><documentInfo><readers>"
                        + "<reader id=\"pdf\" type=\"PDF\" startReader=\"true\" fileName=\"document.xml\"><link target=\"reflow\">"
                        + "<l source=\"s1\" target=\"a1\"/><l source=\"s2\" target=\"a2\"/></link></reader>"
                        + "<reader id=\"reflow\" type=\"reflowHTML\" fileName=\"issue.json\" templateName=\"templates\" engineType=\"0\">"
                        + "<link target=\"pdf\"><l source=\"a1\" target=\"s1\"/><l source=\"a2\" target=\"s2\"/></link></reader>"
                        + "</readers><document><title>Test</title></document></documentInfo>",
                "issue.json", "{\"sections\":[{\"articles\":[{\"id\":\"a1\",\"texts\":{\"title\":\"<b>First</b> story\"}},"
                        + "{\"id\":\"a2\",\"texts\":{\"title\":\"Second story\"}}]}]}",
                "document.xml", "<document><pages>"
                        + "<spread pageId=\"0\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                        + "<spread pageId=\"1\" id=\"p2\" name=\"2\" fileName=\"doc.pdf\" indexInPdf=\"1\" width=\"768\" height=\"1024\"/>"
                        + "</pages><structure>"
                        + "<page pageId=\"0\"><scene id=\"s1\" x=\"0.35\" y=\"0.35\" width=\"0.3\" height=\"0.3\"/></page>"
                        + "<page pageId=\"1\"><scene id=\"s2\" x=\"0.35\" y=\"0.35\" width=\"0.3\" height=\"0.3\"/></page>"
                        + "<reader type=\"711\" scene_list=\"s1,s2\"><smartReading/></reader>"
                        + "</structure></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0"));
    }

    @Test
    public void theReadingBarsReflowButtonOpensTheReflowScreenOnTheCurrentZonesArticle() throws Exception {
        ReaderPrivateActivity reader = _readers.open(reflowDocument());
        startGuidedReading(reader);

        button(reader, R.string.afdpreader_rm_reflow).performClick();
        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReflowWebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("a1", started.getStringExtra("ExtraTargetId"));
    }

    @Test
    public void aLongPressOnALinkedMotionOpensTheReflowScreenAndComingBackLandsOnTheLinkedScene() throws Exception {
        // the reader is started in reflow mode, as the app hosting it starts it
        File doc = reflowDocument();
        ReaderPrivateActivity reader = _readers.open(ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue1"))
                .putExtra(ReaderActivity.EXTRA_OPTION_REFLOW, true));
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);

        float[] s1 = onPage(reader, 0.5, 0.5);
        Gestures.longPress(reader, s1[0], s1[1]);
        View popup = Gestures.withText(reader.getWindow().getDecorView(), "First story");
        assertNotNull(popup);
        ((View) popup.getParent()).performClick();

        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(ReflowWebViewActivity.class.getName(), started.intent.getComponent().getClassName());
        ReflowWebViewActivity reflow = Robolectric.buildActivity(ReflowWebViewActivity.class, started.intent).setup().get();
        WebView webView = ReaderFixture.find(reflow, WebView.class);
        for (int i = 0; i < 200 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).endsWith("reader.html"); i++) {
            ReaderFixture.run(20);
        }
        // the engine bundled with the app, unzipped into the app's files
        assertTrue(new File(reflow.getFilesDir(), "htmlengine/reader.html").isFile());
        assertEquals("file:///" + reflow.getFilesDir() + "/htmlengine/reader.html", shadowOf(webView).getLastLoadedUrl());

        // the page of the engine: ready, then the article on screen changes to a2
        ReflowWebJavascriptInterface page = (ReflowWebJavascriptInterface) shadowOf(webView).getJavascriptInterface("Android");
        page.handleReaderNotification(new String[] { "ready" });
        ReaderFixture.run(100);
        String load = shadowOf(webView).getLastLoadedUrl();
        assertTrue(load, load.startsWith("javascript:AF.reader.execute('loadIssue','") && load.contains("issue.json") && load.endsWith("'a1')"));
        page.handleReaderNotification(new String[] { "currentArticleId", "a2" });
        ReaderFixture.run(100);
        reflow.onBackPressed();
        assertTrue(reflow.isFinishing());

        shadowOf(reader).receiveResult(started.intent, shadowOf(reflow).getResultCode(), shadowOf(reflow).getResultIntent());
        ReaderFixture.run(3000);
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertTrue(readerView.getCurrentLayoutContainer().getScale() > 1.5);
        assertEquals(Color.BLUE, centre(reader));
    }
}
