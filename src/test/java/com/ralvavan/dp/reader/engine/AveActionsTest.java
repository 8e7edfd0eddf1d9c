package com.ralvavan.dp.reader.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.gallery.GalleryActivity;
import com.ralvavan.dp.reader.gallery.detail.GalleryDetailActivity;
import com.ralvavan.dp.reader.gallery.fullscreen.LEImageListFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.ElementPage;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollectionFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.sound.LESound;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;

/** Every action code AveActionController handles, fired by the buttons of a page in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AveActionsTest {

    private static final int C0 = Color.CYAN;
    private static final int C1 = Color.MAGENTA;
    private static final int C2 = Color.YELLOW;

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void close() {
        ElementPage.closeAll();
    }

    private static ReaderView readerView(ReaderPrivateActivity reader) {
        return ElementPage.reader(reader);
    }

    @Test
    public void navigationActionsGoToPagesAnchorsSubLayoutMarkersAndQuit() throws Exception {
        File doc = _tmp.newFolder("doc");
        ElementPage.png(new File(doc, "img/a.png"), C0, 20, 20);
        ElementPage.png(new File(doc, "img/b.png"), C1, 20, 20);
        String subLayout = "<subLayout id=\"sub\"><page width=\"460\" height=\"307\"><element><image fileName=\"img/a.png\"/></element></page>"
                + "<page width=\"460\" height=\"307\"><element><image id=\"b\" fileName=\"img/b.png\"/></element>"
                + "<element x=\"0\" y=\"0.5\" width=\"1\" height=\"0.1\"><marker id=\"mk\" name=\"deep\"/></element></page></subLayout>";
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.buttons("<action type=\"801\" singlePageId=\"p2\"/>", "<action type=\"820\" anchor=\"end\"/>",
                        "<action type=\"820\" anchor=\"deep\"/>", "<action type=\"801\" singlePageId=\"nowhere\"/>"),
                ElementPage.scene("s", 0.1, 0.1, 0.6, 0.3, subLayout),
                "<scene id=\"end\" x=\"0\" y=\"0\" width=\"1\" height=\"0.1\"/>" + ElementPage.buttons("<action type=\"816\"/>")},
                "<reader type=\"700\" start_scene=\"end\" end_scene=\"end\"><extra><marker id=\"m3\" name=\"end\"/></extra></reader>");

        ElementPage.press(reader, 3);
        ReaderFixture.run(500);
        assertEquals("a link to no page stays", 0, readerView(reader).getCurrentArticleIndex());
        ElementPage.press(reader, 0);
        ReaderFixture.run(500);
        assertEquals("go to article", 1, readerView(reader).getCurrentArticleIndex());

        readerView(reader).goToPageInArticle(0, 0, false);
        ReaderFixture.run(1000);
        ElementPage.press(reader, 1);
        ReaderFixture.run(1000);
        assertEquals("go to a marker's anchor", 2, readerView(reader).getCurrentArticleIndex());

        readerView(reader).goToPageInArticle(0, 0, false);
        ReaderFixture.run(1000);
        ElementPage.press(reader, 2);
        ReaderFixture.run(1500);
        assertEquals("go to a sub-layout marker", 1, readerView(reader).getCurrentArticleIndex());
        LESubLayout sub = (LESubLayout) ElementPage.element(reader, "sub");
        assertEquals("on the marker's sub-page", 1, sub.getContentIndex());

        readerView(reader).goToPageInArticle(2, 0, false);
        ReaderFixture.run(1000);
        ElementPage.press(reader, 0);
        assertTrue("quit", reader.isFinishing());
    }

    @Test
    public void webMailAndNotificationActionsStartTheirIntents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName mailApp = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mailApp);
        IntentFilter mail = new IntentFilter(Intent.ACTION_SEND);
        mail.addCategory(Intent.CATEGORY_DEFAULT);
        mail.addDataType("message/rfc822");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mailApp, mail);
        ReaderPrivateActivity reader = ElementPage.open(_tmp.newFolder("doc"), new String[] {
                ElementPage.buttons("<action type=\"800\" url=\"http://example.com/in\"/>",
                        "<action type=\"800\" url=\"http://example.com/out\" extern=\"true\" warningTitle=\"Leave?\" warningMessage=\"Open the browser?\" validLabel=\"Yes\""
                                + " cancelLabel=\"No\"/>",
                        "<action type=\"817\" subject=\"Hi\" body=\"Text\" to=\"a@example.com,b@example.com\" cc=\"c@example.com\"/>",
                        "<action type=\"821\" name=\"quizDone\" parameter=\"42\"/>")}, null);

        ElementPage.press(reader, 0);
        Intent inApp = shadowOf(reader).getNextStartedActivity();
        assertEquals(LEWebViewFullScreenActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("http://example.com/in", inApp.getStringExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK));

        ElementPage.press(reader, 1);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("asks before leaving the app", warning);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReaderFixture.run(100);
        Intent outside = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://example.com/out"), outside.getData());

        ElementPage.press(reader, 2);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hi", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Text", email.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"a@example.com", "b@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@example.com"}, email.getStringArrayExtra(Intent.EXTRA_CC));

        ElementPage.press(reader, 3);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent notification = broadcasts.get(broadcasts.size() - 1);
        assertEquals(app.getPackageName() + ".intent.action.notification", notification.getAction());
        assertEquals("quizDone", notification.getStringExtra("notificationName"));
        assertEquals("42", notification.getStringExtra("notificationParameter"));
    }

    @Test
    public void galleryActionOpensTheGalleryInEachMode() throws Exception {
        File doc = _tmp.newFolder("doc");
        ElementPage.png(new File(doc, "img/a.png"), C0, 20, 20);
        ElementPage.png(new File(doc, "img/b.png"), C1, 20, 20);
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.buttons("<action type=\"825\" imageStarter=\"1\" mode=\"0\"/>", "<action type=\"825\" imageStarter=\"1\" mode=\"1\"/>",
                        "<action type=\"825\" imageStarter=\"1\" mode=\"2\"/>")}, null,
                "gallery.xml", "<gallery><image fileName=\"img/a.png\"/><image fileName=\"img/b.png\"/></gallery>");

        Class<?>[] screens = {GalleryActivity.class, LEImageListFullScreenActivity.class, GalleryDetailActivity.class};
        for (int mode = 0; mode < 3; mode++) {
            ElementPage.press(reader, mode);
            Intent intent = shadowOf(reader).getNextStartedActivity();
            assertNotNull("mode " + mode, intent);
            assertEquals(screens[mode].getName(), intent.getComponent().getClassName());
        }
    }

    @Test
    public void readModalDocumentOpensItAndBackComesToTheFirstOne() throws Exception {
        File doc = _tmp.newFolder("doc");
        File modal = new File(doc, "modal");
        ElementPage.write(modal, new String[] {""}, null);
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {ElementPage.buttons("<action type=\"810\" path=\"modal\"/>")}, null);

        ElementPage.press(reader, 0);
        ReaderFixture.run(500);
        assertTrue("the first reader closes", reader.isFinishing());
        Intent opened = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReaderPrivateActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(modal.getPath(), new File(opened.getStringExtra(ReaderActivity.EXTRA_DOCUMENT_PATH)).getPath());
        assertEquals(doc.getPath(), new File(opened.getStringExtra(ReaderActivity.EXTRA_OPTION_PREVIOUSDOC)).getPath());

        // the modal document opens (with the integrity data the portal gives for it)
        opened.putExtra("ExtraIssueID", "modal").putExtra("ExtraAndroidHash", ReaderFixture.androidHash(modal, "modal"));
        ReaderPrivateActivity second = ElementPage.track(ReaderFixture.open(opened));
        assertNotNull(ReaderFixture.find(second, ReaderView.class));
        second.onBackPressed();
        Intent back = shadowOf(second).getNextStartedActivity();
        assertEquals(ReaderPrivateActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(doc.getPath(), new File(back.getStringExtra(ReaderActivity.EXTRA_DOCUMENT_PATH)).getPath());
    }

    /** Writes the images c0, c1, c2 of a collection and gives their {@code <image>} elements. */
    private static String collectionImages(File doc) throws Exception {
        int[] colors = {C0, C1, C2};
        String images = "";
        for (int i = 0; i < colors.length; i++) {
            ElementPage.png(new File(doc, "img/c" + i + ".png"), colors[i], 20, 20);
            images += "<image fileName=\"img/c" + i + ".png\"/>";
        }
        return images;
    }

    @Test
    public void elementActionsChangeIndexVisibilityAndOpenFullScreen() throws Exception {
        File doc = _tmp.newFolder("doc");
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("c", 0.05, 0.05, 0.4, 0.3, "<imageCollection id=\"col\">" + collectionImages(doc) + "</imageCollection>")
                        + ElementPage.scene("a", 0.55, 0.05, 0.2, 0.15, "<image id=\"a\" groups=\"g\" fileName=\"img/c0.png\"/>")
                        + ElementPage.scene("b", 0.55, 0.25, 0.2, 0.15, "<image id=\"b\" groups=\"g\" fileName=\"img/c1.png\"/>")
                        + ElementPage.buttons("<action type=\"802\" targetId=\"col\" index=\"2\"/>",
                        "<action type=\"802\" targetId=\"col\" direction=\"previous\"/>",
                        "<action type=\"804\" groupId=\"g\" hidden=\"1\"/>", "<action type=\"804\" targetId=\"a\" hidden=\"0\"/>",
                        "<action type=\"804\" targetId=\"a\" hidden=\"2\"/>", "<action type=\"803\" targetId=\"a\"/>",
                        "<action type=\"803\" targetId=\"col\"/>")}, null);
        LayoutElement<?> collection = ElementPage.element(reader, "col");
        LayoutElement<?> a = ElementPage.element(reader, "a");
        LayoutElement<?> b = ElementPage.element(reader, "b");

        ElementPage.press(reader, 0);
        assertEquals(2, collection.getContentIndex());
        assertEquals(C2, ElementPage.pixel(reader, collection, 0.5, 0.5));
        ElementPage.press(reader, 1);
        assertEquals(1, collection.getContentIndex());
        assertEquals(C1, ElementPage.pixel(reader, collection, 0.5, 0.5));

        ElementPage.press(reader, 2);
        assertEquals("the group hides", View.INVISIBLE, a.getVisibility());
        assertEquals(View.INVISIBLE, b.getVisibility());
        ElementPage.press(reader, 3);
        assertEquals("show", View.VISIBLE, a.getVisibility());
        ElementPage.press(reader, 4);
        assertEquals("toggle", View.INVISIBLE, a.getVisibility());
        ElementPage.press(reader, 4);
        assertEquals(View.VISIBLE, a.getVisibility());

        ElementPage.press(reader, 5);
        assertEquals("an image's full screen", LEPopupFullScreenActivity.class.getName(),
                shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        ElementPage.press(reader, 6);
        assertEquals("a collection's full screen", LEImagesCollectionFullScreenActivity.class.getName(),
                shadowOf(reader).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void changeContentIndexNextFollowsARunningSlideshow() throws Exception {
        File doc = _tmp.newFolder("doc");
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("c", 0.05, 0.05, 0.4, 0.3, "<imageCollection id=\"col\" slideshowEffect=\"fade\" slideshowImageDuration=\"5\""
                        + " slideshowTransitionDuration=\"0.2\">" + collectionImages(doc) + "</imageCollection>")
                        + ElementPage.buttons("<action type=\"802\" targetId=\"col\" direction=\"next\"/>")}, null);
        LayoutElement<?> collection = ElementPage.element(reader, "col");
        for (int i = 0; i < 100 && ElementPage.pixel(reader, collection, 0.5, 0.5) != C1; i++) {
            ReaderFixture.run(100);
        }
        assertEquals("the slideshow moved on", 1, collection.getContentIndex());

        ElementPage.press(reader, 0);
        assertEquals(2, collection.getContentIndex());
        assertEquals(C2, ElementPage.pixel(reader, collection, 0.5, 0.5));
    }

    @Test
    public void mediaAndGenericActionsReachAnimatedImagesSoundsAndWebPages() throws Exception {
        File doc = _tmp.newFolder("doc");
        int[] frames = {C0, C1, C2, Color.BLACK};
        for (int i = 0; i < frames.length; i++) {
            ElementPage.png(new File(doc, "anim/f" + i + ".png"), frames[i], 20, 20);
        }
        ReaderFixture.write(doc, "media/a.mp3", "sound", "site/index.html", "<html></html>");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(doc, "media/a.mp3").getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("an", 0.05, 0.05, 0.4, 0.3, "<animatedImage id=\"anim\" frameRate=\"0.3\"><fileSource type=\"folder\" path=\"anim\"/>"
                        + "</animatedImage>")
                        + ElementPage.scene("s", 0.55, 0.05, 0.4, 0.1, "<sound id=\"snd\"><fileSource path=\"media/a.mp3\"/></sound>")
                        + ElementPage.scene("w", 0.05, 0.45, 0.9, 0.3, "<webView id=\"web\"><fileSource type=\"folder\" path=\"site\"/></webView>")
                        + ElementPage.buttons("<action type=\"812\" targetId=\"anim\"/>", "<action type=\"813\" targetId=\"anim\"/>",
                        "<action type=\"-1\" name=\"start\" targetId=\"anim\"><actionData duration=\"1.2\"/></action>",
                        "<action type=\"-1\" name=\"start\" targetId=\"snd\"/>", "<action type=\"-1\" name=\"pause\" targetId=\"snd\"/>",
                        "<action type=\"812\" targetId=\"web\" game=\"true\"><level n=\"1\"/></action>",
                        "<action type=\"-1\" name=\"hint\" targetId=\"web\"><actionData text=\"x\"/></action>")}, null);
        LEAnimatedImage anim = (LEAnimatedImage) ElementPage.element(reader, "anim");
        LESound sound = (LESound) ElementPage.element(reader, "snd");
        WebView web = ReaderFixture.find((LEWebView) ElementPage.element(reader, "web"), WebView.class);

        ElementPage.press(reader, 0);
        ElementPage.display(reader, 2500);
        assertEquals("start plays to the last frame", Color.BLACK, ElementPage.pixel(reader, anim, 0.5, 0.5));
        ElementPage.press(reader, 1);
        assertEquals("reset goes back to the first", C0, ElementPage.pixel(reader, anim, 0.5, 0.5));
        ElementPage.press(reader, 2);
        ElementPage.display(reader, 2500);
        assertEquals("a generic start plays it", Color.BLACK, ElementPage.pixel(reader, anim, 0.5, 0.5));

        ElementPage.press(reader, 3);
        assertTrue("generic start of a sound", sound.isMediaPlaying());
        ElementPage.press(reader, 4);
        assertTrue("generic pause", !sound.isMediaPlaying());

        ElementPage.press(reader, 5);
        assertTrue("a game start goes to the page's script", shadowOf(web).getLastLoadedUrl().startsWith("javascript:afdp.callInAction("));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("level"));
        ElementPage.press(reader, 6);
        assertTrue("so do generic actions", shadowOf(web).getLastLoadedUrl().startsWith("javascript:afdp.callInAction("));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("actionData"));
    }
}
