/*
 * Checks elements that open their own windows or web content: popups opened by action buttons, a
 * web view and a motion composer driven through their script bridge, and a map that moves its
 * camera and passes it to full screen and back. Each test taps buttons by page coordinates, finds
 * the shown view with ReaderFixture.find, and reads its pixels, loaded URL or camera. Robolectric
 * loads no web page and starts no activity, so the tests call the JavaScript interface and the
 * WebViewClient directly, build started activities from their intents, and return their results
 * with receiveResult.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.ralvavan.AppStart;
import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.map.LEMap;
import com.ralvavan.dp.reader.layoutelements.map.LEMapFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.motioncomposer.LEMotionComposer;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebView;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Popups, web views, the motion composer and the map on a page of a document opened in the reader. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PopupWebMapTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void close() {
        ElementPage.closeAll();
    }

    /**
     * Every popup action has this green image as its content, so one colour checks each popup.
     */
    private static final String IMAGE = "<image id=\"pimg\" fileName=\"img/green.png\"/>";

    /**
     * Three buttons in a row, from y 0.85 to 0.95, each 0.2 wide and starting at x 0.05, 0.3 and
     * 0.55. popupType 0, 1 and 2 are checked below as an in-place popup window, a popup activity
     * and a full-screen popup activity.
     */
    private ReaderPrivateActivity openWithPopups() throws Exception {
        File doc = _tmp.newFolder("doc");
        ElementPage.png(new File(doc, "img/green.png"), Color.GREEN, 20, 20);
        return ElementPage.open(doc, new String[] {
                ElementPage.scene("a", 0.05, 0.85, 0.2, 0.1, "<action type=\"805\" popupType=\"0\">" + IMAGE + "</action>")
                        + ElementPage.scene("b", 0.3, 0.85, 0.2, 0.1, "<action type=\"805\" popupType=\"1\">" + IMAGE + "</action>")
                        + ElementPage.scene("c", 0.55, 0.85, 0.2, 0.1, "<action type=\"805\" popupType=\"2\">" + IMAGE + "</action>")}, null);
    }

    @Test
    public void popupInPlaceShowsItsElementNextToTheButton() throws Exception {
        ReaderPrivateActivity reader = openWithPopups();

        // (0.1, 0.9) lies inside the popupType 0 button, which spans x 0.05 to 0.25.
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.1, 0.9));
        // Gives the window time to show and its image time to load.
        ReaderFixture.run(500);
        // The popup is a PopupWindow rather than an activity, so it is found through the
        // application's shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        LEImage image = ReaderFixture.find(popup.getContentView(), LEImage.class);
        assertNotNull(image);
        // The image view is drawn directly into a bitmap of its own size, whose centre pixel must
        // then be green.
        Bitmap shot = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(shot));
        assertEquals(Color.GREEN, shot.getPixel(image.getWidth() / 2, image.getHeight() / 2));
    }

    @Test
    public void popupActivityAndFullScreenPopupShowTheirElement() throws Exception {
        ReaderPrivateActivity reader = openWithPopups();

        // (0.4, 0.9) hits the popupType 1 button, whose activity is started with plain
        // startActivity, not for a result.
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.4, 0.9));
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(LEPopupActivity.class.getName(), intent.getComponent().getClassName());
        Activity popup = ElementPage.track(Robolectric.buildActivity(LEPopupActivity.class, intent).setup().visible());
        ReaderFixture.run(800);
        LEImage image = ReaderFixture.find(popup, LEImage.class);
        assertEquals(Color.GREEN, ElementPage.pixel(popup, image, 0.5, 0.5));

        // (0.6, 0.9) hits the popupType 2 button.
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.6, 0.9));
        intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(LEPopupFullScreenActivity.class.getName(), intent.getComponent().getClassName());
        Activity fullScreen = ElementPage.track(Robolectric.buildActivity(LEPopupFullScreenActivity.class, intent).setup().visible());
        ReaderFixture.run(800);
        image = ReaderFixture.find(fullScreen, LEImage.class);
        View root = fullScreen.getWindow().getDecorView();
        // Scaled up to the screen while keeping its aspect ratio, so only one side has to match
        // the window's; either side is accepted.
        assertTrue("enlarged to the screen", image.getWidth() == root.getWidth() || image.getHeight() == root.getHeight());
        assertEquals(Color.GREEN, ElementPage.pixel(fullScreen, image, 0.5, 0.5));
    }

    @Test
    public void webViewLoadsItsLocalPageWhoseBridgeRunsReaderActions() throws Exception {
        File doc = _tmp.newFolder("doc");
        // After the bridge action below, the reader is expected at article index 1. The last two
        // arguments give the content of site/index.html in the document.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("w", 0.1, 0.1, 0.8, 0.5, "<webView id=\"web\"><fileSource type=\"folder\" path=\"site\"/></webView>"),
                ""}, null, "site/index.html", "<html><body>page</body></html>");
        LEWebView element = (LEWebView) ElementPage.element(reader, "web");
        WebView web = ReaderFixture.find(element, WebView.class);

        // A folder source loads its index.html as a file URL built from the document path.
        assertEquals("file://" + new File(doc, "site/index.html").getPath(), shadowOf(web).getLastLoadedUrl());

        // what the page's script calls: WebViewJsInterface.JsActionToAndroid(xml)
        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJsInterface");
        // The interface object's class may not be public, so its method is looked up and made
        // accessible before it is invoked.
        Method send = bridge.getClass().getMethod("JsActionToAndroid", String.class);
        send.setAccessible(true);
        // The action XML reaches the reader as if the page's script had sent it.
        send.invoke(bridge, "<action type=\"801\" singlePageId=\"p2\"/>");
        // The page change happens later; one second lets it complete.
        ReaderFixture.run(1000);
        assertEquals(1, ElementPage.reader(reader).getCurrentArticleIndex());
    }

    @Test
    public void fullScreenWebPageLoadsTheLinkAndShowsItOnceLoaded() throws Exception {
        // Built by hand with only the link extra, with no reader page behind it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LEWebViewFullScreenActivity.class);
        intent.putExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK, "http://example.com/a.html");
        Activity screen = ElementPage.track(Robolectric.buildActivity(LEWebViewFullScreenActivity.class, intent).setup().visible());

        // Robolectric's WebView loads nothing: the test reports the page loaded
        Field field = LEWebViewFullScreenActivity.class.getDeclaredField("_webView");
        // _webView is private; the test reads it to reach its client and its last loaded URL.
        field.setAccessible(true);
        WebView web = (WebView) field.get(screen);
        assertEquals("http://example.com/a.html", shadowOf(web).getLastLoadedUrl());
        // Until the page finishes loading, the WebView is not among the activity's views.
        assertEquals("shown once loaded", null, ReaderFixture.find(screen, WebView.class));
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://example.com/a.html");
        // Gives the activity time to add the view after the finished call.
        ReaderFixture.run(100);
        assertEquals(web, ReaderFixture.find(screen, WebView.class));
    }

    @Test
    public void motionComposerRunsTheActionListItsCompositionCalls() throws Exception {
        File doc = _tmp.newFolder("doc");
        // As with the web view, the composition's action needs a page to move to, and
        // comp/index.html is written into the document.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("w", 0.1, 0.1, 0.8, 0.5, "<motionComposer id=\"mc\"><webView><fileSource type=\"folder\" path=\"comp\"/>"
                        + "</webView><composition id=\"toPage2\"><action type=\"801\" singlePageId=\"p2\"/></composition></motionComposer>"),
                ""}, null, "comp/index.html", "<html><body>composition</body></html>");
        LEMotionComposer composer = (LEMotionComposer) ElementPage.element(reader, "mc");
        WebView web = ReaderFixture.find(composer, WebView.class);
        assertEquals("file://" + new File(doc, "comp/index.html").getPath(), shadowOf(web).getLastLoadedUrl());

        Object bridge = shadowOf(web).getJavascriptInterface("WebViewJsInterface");
        Method send = bridge.getClass().getMethod("JsActionToAndroid", String.class);
        send.setAccessible(true);
        // The composition page reports ready; after that the element must be shown.
        send.invoke(bridge, "<action type=\"-1\" name=\"ready\"><action name=\"ready\"/></action>");
        ReaderFixture.run(600);
        assertEquals(View.VISIBLE, composer.getVisibility());
        // callAction with id toPage2 runs the composition with that id, whose action list goes to
        // p2.
        send.invoke(bridge, "<action type=\"-1\" name=\"call\"><action name=\"callAction\" id=\"toPage2\"/></action>");
        ReaderFixture.run(1000);
        assertEquals(1, ElementPage.reader(reader).getCurrentArticleIndex());
    }

    @Test
    public void mapGoesToLocationsAndItsFullScreenScreenReturnsItsCamera() throws Exception {
        // the device the app targets (OpenGL ES 2, the manifest's permissions): the (stand-in) Google map is used
        AppStart.device(RuntimeEnvironment.getApplication());
        File doc = _tmp.newFolder("doc");
        ElementPage.png(new File(doc, "img/button.png"), Color.WHITE, 10, 10);
        String button = "<fileSource path=\"img/button.png\"/>";
        // The map starts at 48.85, 2.35, zoom 12, with one annotation; its toolbar lists items 1,
        // 2 and 3, and every button uses the white image. Scene g's action moves it to 40.4, -3.7,
        // zoom 5 and map type 1, and scene f's button opens full screen.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("m", 0.1, 0.1, 0.8, 0.5, "<map id=\"map\" mapType=\"0\"><startPosition latitude=\"48.85\" longitude=\"2.35\""
                        + " zoom=\"12\"/><annotation latitude=\"48.86\" longitude=\"2.34\" title=\"A\"/><toolBar>" + button
                        + "<item type=\"1\"/><item type=\"2\"/><item type=\"3\"/></toolBar><fullScreenButton>" + button
                        + "</fullScreenButton><quitFullScreenButton>" + button + "</quitFullScreenButton></map>")
                        + ElementPage.scene("g", 0.05, 0.85, 0.2, 0.1, "<action type=\"-22\" targetId=\"map\" latitude=\"40.4\""
                        + " longitude=\"-3.7\" zoom=\"5\" mapType=\"1\"/>")
                        + ElementPage.scene("f", 0.3, 0.85, 0.2, 0.1, "<action type=\"803\" targetId=\"map\"/>")}, null);
        LEMap map = (LEMap) ElementPage.element(reader, "map");
        assertTrue(map.isGooglePlayServiceAvailable());
        // its image buttons show: the toolbar button and the full-screen button
        for (int i = 0; i < map.getChildCount(); i++) {
            // Only image children are checked; a zero intrinsic width would mean the white file
            // never reached that button.
            if (map.getChildAt(i) instanceof ImageView) {
                assertTrue("image button " + i, ((ImageView) map.getChildAt(i)).getDrawable().getIntrinsicWidth() > 0);
            }
        }
        // the toolbar button (top left) opens the popup of the listed buttons, each of a share of its width
        ElementPage.tapAt(reader, map, 0.05, 0.05);
        // The toolbar is a PopupWindow, found through the application's shadow.
        PopupWindow toolBar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The bar is the parent of the first Button found, and every child is then read as an item
        // button.
        ViewGroup bar = (ViewGroup) ReaderFixture.find(toolBar.getContentView(), Button.class).getParent();
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < bar.getChildCount(); i++) {
            Button item = (Button) bar.getChildAt(i);
            // A zero width would mean that item was given no share of the bar.
            assertTrue(item.getText() + " has no width", item.getWidth() > 0);
            items.append(item.getText()).append(';');
        }
        // Items 1, 2 and 3 show these labels, in the order listed.
        assertEquals("Start position;Map;Satellite;", items.toString());
        // Opening the toolbar left the camera at the start position.
        assertEquals(48.85, map.getCameraPosition().getLat(), 1e-6);

        // (0.1, 0.9) lies inside scene g, which spans 0.05 to 0.25 by 0.85 to 0.95.
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.1, 0.9));
        assertEquals(40.4, map.getCameraPosition().getLat(), 1e-6);
        assertEquals(-3.7, map.getCameraPosition().getLng(), 1e-6);
        assertEquals(5f, map.getCameraPosition().getZoom(), 1e-6);

        // (0.4, 0.9) lies inside scene f, which spans 0.3 to 0.5.
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.4, 0.9));
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(LEMapFullScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity fullScreen = ElementPage.track(Robolectric.buildActivity(LEMapFullScreenActivity.class, started.intent).setup().visible());
        LEMap big = ReaderFixture.find(fullScreen, LEMap.class);
        assertEquals("full screen opens where the page's map was", 40.4, big.getCameraPosition().getLat(), 1e-6);
        // Moves the full-screen map to a new place and zoom while keeping its map type.
        big.goToLocation(10.5, 20.5, 7f, big.getCameraPosition().getMapType());
        // The back press ends the screen, and its result must carry the new camera.
        fullScreen.onBackPressed();
        // Robolectric returns no result on its own, so it is handed to the reader by hand.
        shadowOf(reader).receiveResult(started.intent, shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        ReaderFixture.run(300);

        assertEquals("back on the page where the full-screen map was left", 10.5, map.getCameraPosition().getLat(), 1e-6);
        assertEquals(20.5, map.getCameraPosition().getLng(), 1e-6);
    }
}
