package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.ElementPage;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;
import com.ralvavan.dp.reader.model.stats.XitiStatSettings;
import com.ralvavan.stats.StatsController;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reading statistics: the reader's StatController reports pages, media, links and actions to
 * StatsController, which sends them to each registered back-end (the stand-ins of Xiti, AT Internet
 * and Google Analytics send to stubs.analytics.url, URL-based stats to the stats info URL) as
 * requests a server on 127.0.0.1 receives. The app's own server needs the licence: its events fail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStatsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private HttpServer _server;
    private final List<String> _requests = new ArrayList<String>();
    private final Set<String> _failing = new HashSet<String>();

    @Before
    public void setUp() throws Exception {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (_requests) {
                _requests.add(path + (query == null ? "" : "?" + URLDecoder.decode(query, "UTF-8")));
            }
            exchange.sendResponseHeaders(_failing.contains(path) ? 500 : 200, -1);
            exchange.close();
        });
        _server.start();
        System.setProperty("stubs.analytics.url", url("/a"));
        StatsController.releaseInstance();
    }

    @After
    public void tearDown() {
        System.clearProperty("stubs.analytics.url");
        StatsController.releaseInstance();
        _server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    private List<String> requests(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (_requests) {
            for (String request : _requests) {
                if (request.startsWith(prefix)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static boolean anyContains(Collection<String> requests, String... parts) {
        for (String request : requests) {
            boolean all = true;
            for (String part : parts) {
                all &= request.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    /** Waits until a request starting with the prefix and holding the parts arrived. */
    private void waitFor(String prefix, String... parts) {
        long end = System.currentTimeMillis() + 20000;
        while (!anyContains(requests(prefix), parts) && System.currentTimeMillis() < end) {
            ReaderFixture.run(20);
        }
        assertTrue("no " + prefix + " " + java.util.Arrays.toString(parts) + " in " + _requests, anyContains(requests(prefix), parts));
    }

    private void waitForCount(String request, int count) {
        long end = System.currentTimeMillis() + 20000;
        while (requests(request).size() < count && System.currentTimeMillis() < end) {
            ReaderFixture.run(20);
        }
        assertEquals(_requests.toString(), count, requests(request).size());
    }

    private static void tap(ReaderPrivateActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        ReaderFixture.run(500);
    }

    private static LayoutElement<?> element(ReaderView reader, String id) {
        LayoutElement<?> element = reader.findLayoutElementByID(id, reader.getCurrentLayoutContainer().getLayoutElements());
        assertNotNull("no element " + id, element);
        return element;
    }

    @Test
    public void pagesMediaLinksAndActionsGoToEachBackEnd() throws Exception {
        File doc = _tmp.newFolder("doc");
        File sound = new File(doc, "media/clip.mp3");
        ReaderFixture.write(doc, "media/clip.mp3", "sound", "media/clip.mp4", "video");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sound.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        new File(doc, "img").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(doc, "img/button.png"))) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder spreads = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            spreads.append("<spread pageId=\"p").append(i).append("\" id=\"p").append(i).append("\" name=\"").append(i)
                    .append("\" fileName=\"doc.pdf\" indexInPdf=\"").append(i - 1).append("\" width=\"768\" height=\"1024\"")
                    .append(" statsInfo=\"").append(url("/url/page" + i)).append("\"/>");
        }
        ReaderFixture.write(doc, "documentInfo.proj", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><documentInfo><readers>"
                        + "<reader id=\"pdf\" type=\"PDF\" startReader=\"true\" fileName=\"document.xml\"/></readers>"
                        + "<stats type=\"2\" siteId=\"at-site\" subDomain=\"logc1\" subsiteId=\"3\"/>"
                        + "<stats type=\"4\" accountId=\"UA-1\"/></documentInfo>",
                "document.xml", "<document><pages>" + spreads + "</pages><structure><page pageId=\"p2\">"
                        + "<scene id=\"s1\" x=\"0.1\" y=\"0.1\" width=\"0.3\" height=\"0.2\"><actions><sound id=\"snd\" autoPlay=\"true\""
                        + " statsInfo=\"" + url("/url/sound") + "\"><fileSource type=\"file\" path=\"media/clip.mp3\"/></sound></actions></scene>"
                        + "<scene id=\"s2\" x=\"0.5\" y=\"0.1\" width=\"0.4\" height=\"0.3\"><actions><video id=\"vid\" autoPlay=\"true\""
                        + " statsInfo=\"" + url("/url/video") + "\"><fileSource type=\"file\" path=\"media/clip.mp4\"/></video></actions></scene>"
                        + "<scene id=\"s3\" x=\"0.3\" y=\"0.6\" width=\"0.4\" height=\"0.2\"><actions><image id=\"lnk\" fileName=\"img/button.png\""
                        + " statsInfo=\"" + url("/url/link") + "\"><action type=\"800\" url=\"http://example.invalid/\""
                        + " statsInfo=\"" + url("/url/action") + "\"/></image></actions></scene>"
                        + "</page></structure></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0", "0 0 1"));

        ReaderPrivateActivity activity = ReaderFixture.open(doc, "issue1").get();
        ReaderView reader = ReaderFixture.find(activity, ReaderView.class);
        // the back-ends the document's settings do not name: Xiti, URL-based and the app's own server
        StatController stats = activity.getStatController();
        stats.register(new XitiStatSettings("xiti-sub", "xiti-site", "7", ""));
        stats.getStatsController().register("issue1", StatsType.URL);
        stats.register(new StatSettings());

        reader.goToPageInArticle(1, 0, false);
        ReaderFixture.run(1000);
        LEVideo video = (LEVideo) element(reader, "vid");
        VideoView player = ReaderFixture.find(video, VideoView.class);
        assertNotNull("the video does not load", player);
        shadowOf(player).getOnPreparedListener().onPrepared(new MediaPlayer());
        tap(activity, element(reader, "lnk"));
        ReaderFixture.run(2000);
        // the stand-in VideoView does not advance: the film moves on as it plays
        video.goToMedia(3000);
        reader.goToPageInArticle(2, 0, false);
        ReaderFixture.run(500);

        waitFor("/url/page2");
        waitFor("/url/link");
        waitFor("/url/action");
        waitFor("/url/video");
        waitFor("/url/sound");
        for (String site : new String[] { "s=xiti-site", "s=at-site" }) {
            waitFor("/a/hit.xiti", site, "p=2");
            waitFor("/a/hit.xiti", site, ";openLink;" + url("/url/link"));
            waitFor("/a/hit.xiti", site, ";action;" + url("/url/action"));
            waitFor("/a/hit.xiti", site, ";watchVideo;" + url("/url/video"));
            waitFor("/a/hit.xiti", site, ";listenAudio;" + url("/url/sound"));
        }
        waitFor("/a/collect", "ac=UA-1", "t=pageview", "dp=2");
        waitFor("/a/collect", "t=event", "ea=openLink", "el=" + url("/url/link"));
        waitFor("/a/collect", "t=event", "ea=action", "el=" + url("/url/action"));
        waitFor("/a/collect", "t=event", "ea=watchVideo", "el=" + url("/url/video"));
        waitFor("/a/collect", "t=event", "ea=listenAudio", "el=" + url("/url/sound"));
    }

    @Test
    public void closingTheReaderCountsItsPageAndStoresTheQueueThatTheNextReaderSends() throws Exception {
        File doc = ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>"
                        + "<spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\""
                        + " statsInfo=\"" + url("/url/page1") + "\"/>"
                        + "<spread pageId=\"p2\" id=\"p2\" name=\"2\" fileName=\"doc.pdf\" indexInPdf=\"1\" width=\"768\" height=\"1024\""
                        + " statsInfo=\"" + url("/url/page2") + "\"/></pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0"));
        ReaderPrivateActivity activity = ReaderFixture.open(doc, "issue1").get();
        ReaderView reader = ReaderFixture.find(activity, ReaderView.class);
        activity.getStatController().getStatsController().register("issue1", StatsType.URL);
        // Xiti answers: its successes come back while the URL-based hits fail
        activity.getStatController().register(new XitiStatSettings("xiti-sub", "xiti-site", "7", ""));
        _failing.add("/url/page1");
        _failing.add("/url/page2");
        reader.goToPageInArticle(1, 0, false);
        ReaderFixture.run(500);
        reader.goToPageInArticle(0, 0, false);
        waitFor("/url/page2");
        ReaderFixture.run(300);

        // page 1 is left by closing the reader, and its hits are still under way after the close;
        // the failed page 2 waits in the stored queue, and page 1's failed hit joins it
        ReaderFixture.closeAll();
        waitFor("/url/page1");
        waitFor("/a/hit.xiti", "p=1");
        ReaderFixture.run(1000);
        int page1 = requests("/url/page1").size();
        int page2 = requests("/url/page2").size();
        _failing.clear();
        ReaderFixture.open(doc, "issue1");
        waitForCount("/url/page1", page1 + 1);
        waitForCount("/url/page2", page2 + 1);
        ReaderFixture.run(1000);
        assertEquals("each sent once more", page1 + page2 + 2, requests("/url/").size());
        ReaderFixture.closeAll();
    }

    @Test
    public void aDocumentOpenedAgainInTheRunningReaderReportsEachActionOnce() throws Exception {
        File doc = _tmp.newFolder("doc");
        ElementPage.png(new File(doc, "img/button.png"), Color.TRANSPARENT, 20, 20);
        ReaderFixture.write(doc, "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages><spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\""
                        + " width=\"768\" height=\"1024\"/></pages><structure><page pageId=\"p1\">"
                        + "<scene id=\"s1\" x=\"0.3\" y=\"0.6\" width=\"0.4\" height=\"0.2\"><actions><image id=\"lnk\" fileName=\"img/button.png\">"
                        + "<action type=\"800\" url=\"http://example.invalid/\" statsInfo=\"" + url("/url/action") + "\"/></image></actions></scene>"
                        + "</page></structure></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0"));
        ActivityController<ReaderPrivateActivity> controller = ReaderFixture.open(doc, "issue1");
        controller.get().getStatController().getStatsController().register("issue1", StatsType.URL);

        controller.newIntent(ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue1")));
        ReaderFixture.run(2000);
        ReaderPrivateActivity activity = controller.get();
        activity.getStatController().getStatsController().register("issue1", StatsType.URL);
        tap(activity, element(ReaderFixture.find(activity, ReaderView.class), "lnk"));
        waitFor("/url/action");
        ReaderFixture.run(1000);

        assertEquals(_requests.toString(), 1, requests("/url/action").size());
        ReaderFixture.closeAll();
    }

    /** Registers the URL-based back-end and the app's own server on a stats controller. */
    private static StatsController controller() {
        StatsController controller = StatsController.getInstance(RuntimeEnvironment.getApplication());
        controller.register("issue1", StatsType.URL);
        controller.register("issue1", new StatSettings());
        return controller;
    }

    @SuppressWarnings("unchecked")
    private static List<HashMap<String, Object>> stored() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = context.getFileStreamPath("statistics.stat");
        if (!file.exists()) {
            return new ArrayList<HashMap<String, Object>>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return new ArrayList<HashMap<String, Object>>((Collection<HashMap<String, Object>>) in.readObject());
        }
    }

    @Test
    public void aDamagedStoreAndEventsBeforeAnyPageLeaveTheStatsWorking() throws Exception {
        Files.write(RuntimeEnvironment.getApplication().getFileStreamPath("statistics.stat").toPath(), "cut short".getBytes(StandardCharsets.UTF_8));
        StatsController controller = controller();
        controller.selectLink("link", url("/url/link"));
        controller.isAtSubPage("sub");
        waitFor("/url/link");
    }

    @Test
    public void theUserPlaceholderOfAStatsInfoIsReplacedByTheUser() {
        // no user is signed in here: the anonymous identifier stands for the user
        controller().selectLink("link", url("/url/link-%u"));
        waitFor("/url/link-anonymous");
    }

    @Test
    public void aFailedEventIsQueuedAndSentAgainAfterTheNextSuccess() {
        StatsController controller = controller();
        _failing.add("/url/page1");
        controller.isAtPage("1", url("/url/page1"), "");
        controller.isAtPage("2", url("/url/page2"), "");
        waitForCount("/url/page1", 1);
        ReaderFixture.run(300);
        // the success of page 2 retries page 1, which fails again and stays queued
        controller.isAtPage("3", url("/url/page3"), "");
        waitForCount("/url/page1", 2);
        ReaderFixture.run(300);

        _failing.clear();
        controller.isAtPage("4", url("/url/page4"), "");
        waitForCount("/url/page1", 3);
    }

    @Test
    public void aXitiHitQueuedWhileItsServerIsDownArrivesOnceItAnswers() {
        StatsController controller = controller();
        controller.register("issue1", new XitiStatSettings("xiti-sub", "xiti-site", "7", ""));
        String page1 = "/a/hit.xiti?sd=xiti-sub&s=xiti-site&s2=7&p=1";
        _failing.add("/a/hit.xiti");
        controller.isAtPage("1", url("/url/page1"), "");
        controller.isAtPage("2", url("/url/page2"), "");
        waitFor(page1);
        ReaderFixture.run(300);
        // the success of page 2 on the URL back-end retries the Xiti hit of page 1, which fails again
        controller.isAtPage("3", url("/url/page3"), "");
        waitForCount("/url/page2", 1);
        ReaderFixture.run(1000);
        int failed = requests(page1).size();

        _failing.clear();
        controller.isAtPage("4", url("/url/page4"), "");
        waitForCount(page1, failed + 1);
    }

    @Test
    public void queuedEventsAreStoredAndSentByTheNextStart() throws Exception {
        StatsController controller = controller();
        _failing.add("/url/page1");
        controller.isAtPage("1", url("/url/page1"), "");
        controller.isAtPage("2", url("/url/page2"), "");
        waitForCount("/url/page1", 1);
        ReaderFixture.run(300);

        // the app's own server is out of reach without the licence: its event waits too
        List<String> expected = java.util.Arrays.asList("RALVAVAN rawData", "URL " + url("/url/page1"));
        List<String> stored = new ArrayList<String>();
        for (int i = 0; i < 100 && !stored.equals(expected); i++) {
            ReaderFixture.run(50);
            controller.storeStats();
            stored.clear();
            for (HashMap<String, Object> event : stored()) {
                stored.add(event.get("statsType") + " " + (event.containsKey("rawData") ? "rawData" : event.get("url")));
            }
            java.util.Collections.sort(stored);
        }
        assertEquals(expected, stored);

        _failing.clear();
        StatsController.releaseInstance();
        StatsController.getInstance(RuntimeEnvironment.getApplication());
        waitForCount("/url/page1", 2);
    }
}
