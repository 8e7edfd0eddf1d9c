/*
 * Opens small documents in Robolectric's reader and checks layout elements by what they draw and
 * how they answer taps, swipes and elapsed time. Each test writes solid-colour PNG files into a
 * fresh temporary folder, builds scenes from XML strings with ElementPage, and opens the reader
 * activity. It then reads the colour at a point of an element, or checks its content index, bounds
 * or visibility. Waiting goes through ReaderFixture.run with a millisecond count, often inside a
 * bounded loop that stops early once the expected state shows. Activities started for a result are
 * built by hand from the recorded intent, and their result is handed back to the reader with
 * receiveResult.
 */
package com.ralvavan.dp.reader.layoutelements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.layoutelements.animatedimage.LEAnimatedImage;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollectionFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.togglebutton.LEToggleButton;
import com.ralvavan.dp.reader.model.PageStatus;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Layout elements on a page of a document opened in the reader: they show and react to touches. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutElementsTest {

    /**
     * Cyan, magenta and yellow differ from the green, gray and black images also used here, so one
     * pixel read tells which file or frame is on screen.
     */
    private static final int C0 = Color.CYAN;
    private static final int C1 = Color.MAGENTA;
    private static final int C2 = Color.YELLOW;

    /**
     * JUnit gives each test a new empty folder and deletes it afterwards, so no document carries
     * over from one test to the next.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * JUnit runs this after every test, including one whose assertion failed, so ElementPage's
     * cleanup happens once per test.
     */
    @After
    public void close() {
        ElementPage.closeAll();
    }

    /**
     * TemporaryFolder.newFolder throws when the folder already exists, so a test may call this
     * only once; the folder it returns is the document root.
     */
    private File doc() throws Exception {
        return _tmp.newFolder("doc");
    }

    @Test
    public void imageShowsItsFileOnThePage() throws Exception {
        File doc = doc();
        // A 40 x 40 file of a single colour, so any part of it that the element shows, including
        // its centre, must be green.
        ElementPage.png(new File(doc, "img/green.png"), Color.GREEN, 40, 40);
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s1", 0.1, 0.1, 0.3, 0.2, "<image id=\"img\" fileName=\"img/green.png\"/>")}, null);

        // Elements are found by the id given in the XML; the cast also checks that an image tag
        // produced an LEImage.
        LEImage image = (LEImage) ElementPage.element(reader, "img");
        // The centre of the element, at 0.5 of its width and height, is green only if the file was
        // decoded and drawn.
        assertEquals(Color.GREEN, ElementPage.pixel(reader, image, 0.5, 0.5));
    }

    @Test
    public void imageCollectionSwipesAndComesBackFromFullScreenAtTheIndexReachedThere() throws Exception {
        File doc = doc();
        ElementPage.png(new File(doc, "img/c0.png"), C0, 40, 40);
        ElementPage.png(new File(doc, "img/c1.png"), C1, 40, 40);
        ElementPage.png(new File(doc, "img/c2.png"), C2, 40, 40);
        // Scrolling on the page and in full screen are both enabled; the three children keep their
        // order, so indexes 0, 1 and 2 show C0, C1 and C2.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s1", 0.1, 0.05, 0.6, 0.3, "<imageCollection id=\"col\" fullScreen=\"true\" canScroll=\"true\""
                        + " canScrollFullScreen=\"true\"><image fileName=\"img/c0.png\"/><image fileName=\"img/c1.png\"/>"
                        + "<image fileName=\"img/c2.png\"/></imageCollection>")}, null);
        LEImagesCollection collection = (LEImagesCollection) ElementPage.element(reader, "col");
        assertEquals(C0, ElementPage.pixel(reader, collection, 0.5, 0.5));

        // A left swipe moves forward one image: the index goes from 0 to 1 and the centre changes
        // from C0 to C1.
        ElementPage.swipeLeft(reader, collection);
        assertEquals(1, collection.getContentIndex());
        assertEquals(C1, ElementPage.pixel(reader, collection, 0.5, 0.5));

        // a tap opens the full-screen screen at the same image; a swipe there is brought back
        ElementPage.tap(reader, collection);
        // Robolectric records the intent instead of starting the activity; finding it in the
        // for-result queue also shows that the tap used startActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(LEImagesCollectionFullScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        // The full-screen activity is built from the same intent, so only that intent can tell it
        // to open at index 1.
        Activity fullScreen = ElementPage.track(Robolectric.buildActivity(LEImagesCollectionFullScreenActivity.class, started.intent).setup().visible());
        // Leaves time for the full-screen screen to lay out and load its images before its pixels
        // are read.
        ReaderFixture.run(500);
        LEImagesCollection big = ReaderFixture.find(fullScreen, LEImagesCollection.class);
        assertEquals(C1, ElementPage.pixel(fullScreen, big, 0.5, 0.5));
        // Moves the full-screen collection on to index 2, an index the page's collection never
        // reached.
        ElementPage.swipeLeft(fullScreen, big);
        fullScreen.finish();
        // Finishing does not return anything to the page in Robolectric, so the result code and
        // intent are passed to the reader by hand.
        shadowOf(reader).receiveResult(started.intent, shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        // Gives the page time to apply the returned index and redraw.
        ReaderFixture.run(500);

        // Index 2 was reached only in full screen, so this shows that the index came back from it.
        assertEquals(2, collection.getContentIndex());
        assertEquals(C2, ElementPage.pixel(reader, collection, 0.5, 0.5));
    }

    @Test
    public void magazinePageLoadStatesReachItsGlassPanOnTheMainThread() throws Exception {
        File doc = doc();
        ElementPage.png(new File(doc, "img/green.png"), Color.GREEN, 40, 40);
        // three one-page articles; a button without file is Loaded on the page's loader thread
        String articles = "";
        // Article i holds page p_i with a scene b_i, whose image btn_i has no file and carries an
        // action aimed at img_i, and a scene s_i whose image img_i shows the green file.
        for (int i = 0; i < 3; i++) {
            articles += "<article id=\"a" + i + "\"><page id=\"p" + i + "\" preview=\"img/green.png\"><scene id=\"b" + i + "\" x=\"0\" y=\"0\""
                    + " width=\"0.2\" height=\"0.1\"><image id=\"btn" + i + "\"><action type=\"804\" hidden=\"2\" targetId=\"img" + i + "\"/>"
                    + "</image></scene><scene id=\"s" + i + "\" x=\"0.1\" y=\"0.5\" width=\"0.3\" height=\"0.2\"><image id=\"img" + i + "\""
                    + " fileName=\"img/green.png\"/></scene></page></article>";
        }
        // Replaces the quoted PDF type in the default document info with MAG, so that the info
        // matches the magazine written to document.xml.
        ReaderFixture.write(doc, "documentInfo.xml", ReaderFixture.pdfDocumentInfo().replace("\"PDF\"", "\"MAG\""), "document.xml",
                "<magazine>" + articles + "</magazine>");
        ReaderPrivateActivity reader = ElementPage.track(ReaderFixture.open(doc, "issue1"));
        ReaderView view = ElementPage.reader(reader);
        // Records, for each change of the page's count of loaded elements, whether the listener
        // ran on the main looper; the list keeps every event, not just the last one.
        final List<Boolean> onMain = new ArrayList<Boolean>();
        // The listener goes on the first page of the first layout of article 2 before navigating,
        // so it sees every count change that going there causes.
        view.getAVEDocument().getArticles().get(2).getLayouts().get(0).getPages().get(0).getStatus().addPropertyChangeListener(
                PageStatus.Properties.NBLELOADED.toString(), event -> onMain.add(Looper.myLooper() == Looper.getMainLooper()));

        // Article 2, page 0 is the page watched above.
        view.goToPageInArticle(2, 0);
        // Allows one second for the page's elements to load and for the count changes to arrive.
        ReaderFixture.run(1000);
        // At least one event must have fired; with an empty list the next assertion would pass
        // without proving anything.
        assertTrue(onMain.contains(true));
        assertFalse("a count changed off the main thread", onMain.contains(false));
        // The page's image is drawn, so loading really finished.
        assertEquals(Color.GREEN, ElementPage.pixel(reader, ElementPage.element(reader, "img2"), 0.5, 0.5));
    }

    @Test
    public void animatedImagePlaysOnATapAndFollowsTheFingerWhenScrubbed() throws Exception {
        File doc = doc();
        // Four frames, f0 to f3, in distinct colours; black is the last frame, so seeing black
        // means playback reached the end.
        int[] frames = {C0, C1, C2, Color.BLACK};
        for (int i = 0; i < frames.length; i++) {
            ElementPage.png(new File(doc, "anim/f" + i + ".png"), frames[i], 40, 40);
        }
        // Two identical animated images read the same folder: one is tapped and one is dragged, so
        // each can show that the other was left alone.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s1", 0.1, 0.05, 0.6, 0.3, "<animatedImage id=\"anim\" frameRate=\"0.5\" direction=\"0\">"
                        + "<fileSource type=\"folder\" path=\"anim\"/></animatedImage>")
                        + ElementPage.scene("s2", 0.1, 0.6, 0.6, 0.3, "<animatedImage id=\"scrub\" frameRate=\"0.5\" direction=\"0\">"
                        + "<fileSource type=\"folder\" path=\"anim\"/></animatedImage>")}, null);
        LEAnimatedImage anim = (LEAnimatedImage) ElementPage.element(reader, "anim");
        LEAnimatedImage scrub = (LEAnimatedImage) ElementPage.element(reader, "scrub");
        // Both show the first frame before any touch.
        assertEquals(C0, ElementPage.pixel(reader, anim, 0.5, 0.5));
        assertEquals(C0, ElementPage.pixel(reader, scrub, 0.5, 0.5));

        // frameRate is seconds per frame: the 4 frames play in 2 s, up to the last one
        ElementPage.tap(reader, anim);
        List<Integer> seen = new ArrayList<Integer>();
        // Samples the centre every 100 ms, for at most 50 steps (5 s, 2.5 times the 2 s the four
        // frames need), and stops as soon as black appears; seen keeps the samples for the failure
        // message.
        for (int i = 0; i < 50 && !seen.contains(Color.BLACK); i++) {
            ReaderFixture.run(100);
            seen.add(ElementPage.pixel(reader, anim, 0.5, 0.5));
        }
        assertTrue("played to its last frame: " + seen, seen.contains(Color.BLACK));
        // Still C0 after as long as it took the tapped one to reach its last frame.
        assertEquals("the other one did not move", C0, ElementPage.pixel(reader, scrub, 0.5, 0.5));

        // A horizontal drag on the element that was never tapped must still change its frame.
        ElementPage.swipeLeft(reader, scrub);
        assertNotEquals("a drag shows another frame", C0, ElementPage.pixel(reader, scrub, 0.5, 0.5));
    }

    @Test
    public void animatedImageWithOneFileSourcePerFramePlaysThem() throws Exception {
        File doc = doc();
        // Three frames, each given as its own fileSource in order, rather than one folder source.
        int[] frames = {C0, C1, Color.BLACK};
        String sources = "";
        for (int i = 0; i < frames.length; i++) {
            ElementPage.png(new File(doc, "anim/f" + i + ".png"), frames[i], 40, 40);
            sources += "<fileSource path=\"anim/f" + i + ".png\"/>";
        }
        // frameRate 0.2 is 0.2 s per frame, so the three frames take 0.6 s.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s1", 0.1, 0.05, 0.6, 0.3, "<animatedImage id=\"anim\" frameRate=\"0.2\">" + sources + "</animatedImage>")},
                null);
        LEAnimatedImage anim = (LEAnimatedImage) ElementPage.element(reader, "anim");
        assertEquals(C0, ElementPage.pixel(reader, anim, 0.5, 0.5));

        ElementPage.tap(reader, anim);
        // Polls every 100 ms, for at most 30 steps (3 s, five times the 0.6 s needed), and stops
        // once the last frame, black, is on screen.
        for (int i = 0; i < 30 && ElementPage.pixel(reader, anim, 0.5, 0.5) != Color.BLACK; i++) {
            ReaderFixture.run(100);
        }
        assertEquals("played to its last frame", Color.BLACK, ElementPage.pixel(reader, anim, 0.5, 0.5));
    }

    @Test
    public void toggleButtonsKeepOneSelectionPerChannel() throws Exception {
        File doc = doc();
        ElementPage.png(new File(doc, "img/off.png"), Color.GRAY, 20, 20);
        ElementPage.png(new File(doc, "img/on.png"), Color.GREEN, 20, 20);
        // a, b and c share these images: gray means not selected and green means selected.
        String images = "<defaultImage><fileSource path=\"img/off.png\"/></defaultImage><selectedImage><fileSource path=\"img/on.png\"/></selectedImage>";
        // a and b share channel 1; c is alone on channel 2 and starts selected; d, on channel 3,
        // starts selected but has only a default image.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s1", 0.05, 0.05, 0.2, 0.15, "<toggleButton id=\"a\" channel=\"1\">" + images + "</toggleButton>")
                        + ElementPage.scene("s2", 0.3, 0.05, 0.2, 0.15, "<toggleButton id=\"b\" channel=\"1\">" + images + "</toggleButton>")
                        + ElementPage.scene("s3", 0.55, 0.05, 0.2, 0.15, "<toggleButton id=\"c\" channel=\"2\" selected=\"true\">" + images
                        + "</toggleButton>")
                        + ElementPage.scene("s4", 0.8, 0.05, 0.15, 0.15, "<toggleButton id=\"d\" channel=\"3\" selected=\"true\">"
                        + "<defaultImage><fileSource path=\"img/off.png\"/></defaultImage></toggleButton>")}, null);
        LEToggleButton a = (LEToggleButton) ElementPage.element(reader, "a");
        LEToggleButton b = (LEToggleButton) ElementPage.element(reader, "b");
        LEToggleButton c = (LEToggleButton) ElementPage.element(reader, "c");
        // Before any tap, a is unselected and shows its default image, while c is selected and
        // shows its selected one.
        assertEquals(Color.GRAY, ElementPage.pixel(reader, a, 0.5, 0.5));
        assertEquals(Color.GREEN, ElementPage.pixel(reader, c, 0.5, 0.5));
        assertEquals("selected, with no selected image", Color.GRAY, ElementPage.pixel(reader, ElementPage.element(reader, "d"), 0.5, 0.5));

        // Selecting a makes it the only selected button on channel 1.
        ElementPage.tap(reader, a);
        assertEquals(Color.GREEN, ElementPage.pixel(reader, a, 0.5, 0.5));
        // Selecting b must also clear a, its channel partner, while c keeps its own selection on
        // channel 2.
        ElementPage.tap(reader, b);
        assertEquals(Color.GREEN, ElementPage.pixel(reader, b, 0.5, 0.5));
        assertEquals("b took channel 1 from a", Color.GRAY, ElementPage.pixel(reader, a, 0.5, 0.5));
        assertEquals("channel 2 is not touched", Color.GREEN, ElementPage.pixel(reader, c, 0.5, 0.5));
    }

    @Test
    public void subLayoutScrollsItsPagesAndGoesToItsMarkers() throws Exception {
        File doc = doc();
        ElementPage.png(new File(doc, "img/a.png"), C0, 20, 20);
        ElementPage.png(new File(doc, "img/b.png"), C1, 20, 20);
        // two sub-pages; the second is four times as tall as the element and holds a marker at 3/4
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s1", 0.1, 0.05, 0.6, 0.3, "<subLayout id=\"sub\">"
                        + "<page id=\"sp1\" width=\"460\" height=\"307\"><element x=\"0\" y=\"0\" width=\"1\" height=\"1\">"
                        + "<image id=\"a\" fileName=\"img/a.png\"/></element></page>"
                        + "<page id=\"sp2\" width=\"460\" height=\"1228\"><element x=\"0\" y=\"0\" width=\"1\" height=\"1\">"
                        + "<image id=\"b\" fileName=\"img/b.png\"/></element>"
                        + "<element x=\"0\" y=\"0.75\" width=\"1\" height=\"0.01\"><marker id=\"mk\" name=\"deep\"/></element></page>"
                        + "</subLayout>")
                        + ElementPage.scene("s2", 0.1, 0.8, 0.2, 0.1, "<action type=\"-21\" targetId=\"sub\" markerId=\"deep\"/>")}, null);
        LESubLayout sub = (LESubLayout) ElementPage.element(reader, "sub");
        // Sub-page sp1, at index 0, shows first.
        assertEquals(C0, ElementPage.pixel(reader, sub, 0.5, 0.5));

        // the go-to-marker action shows the marker's sub-page, scrolled down to it
        ElementPage.tap(reader, ElementPage.buttonAt(reader, 0.2, 0.85));
        // The marker is on sp2, so the action switched to index 1.
        assertEquals(1, sub.getContentIndex());
        assertEquals(C1, ElementPage.pixel(reader, sub, 0.5, 0.5));
        // The container's origin moving above -100 means that sp2 was scrolled upward inside the
        // element to bring the marker into view.
        assertTrue("scrolled down to the marker", sub.getCurrentLayoutContainer().getBounds().origin.y < -100);

        // A swipe in the opposite direction to swipeLeft goes back to sp1.
        ElementPage.swipe(reader, sub, 0.2, 0.8);
        assertEquals(0, sub.getContentIndex());
        assertEquals(C0, ElementPage.pixel(reader, sub, 0.5, 0.5));
        // The sub-layout used the swipe, not the reader: the reader is still at article 0.
        assertEquals("the page did not move", 0, ElementPage.reader(reader).getCurrentArticleIndex());
    }

    @Test
    public void subLayoutTurnsASubPageOnEachSwipeWhenItsPagesHaveTheElementSize() throws Exception {
        File doc = doc();
        ElementPage.png(new File(doc, "img/a.png"), C0, 20, 20);
        // sub-pages of the element's size in page units (0.9 x 768, 0.299 x 1024); on screen it is 288 x 127.6 px
        String page = "<page width=\"691.2\" height=\"306.176\" scrollDirection=\"2\"><element><image fileName=\"img/a.png\"/></element></page>";
        // Three equal sub-pages that each fill the element exactly, so a swipe must turn one whole
        // sub-page instead of scrolling inside it.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {ElementPage.scene("s1", 0.05, 0.05, 0.9, 0.299,
                "<subLayout id=\"sub\">" + page + page + page + "</subLayout>")}, null);
        LESubLayout sub = (LESubLayout) ElementPage.element(reader, "sub");

        // Two left swipes reach the last index, 2, one sub-page at a time.
        ElementPage.swipeLeft(reader, sub);
        assertEquals(1, sub.getContentIndex());
        ElementPage.swipeLeft(reader, sub);
        assertEquals(2, sub.getContentIndex());
        // The opposite swipe moves back one sub-page, from 2 to 1.
        ElementPage.swipe(reader, sub, 0.2, 0.8);
        assertEquals(1, sub.getContentIndex());
    }

    @Test
    public void markerReachedOnThePageRunsItsActions() throws Exception {
        File doc = doc();
        ElementPage.png(new File(doc, "img/green.png"), Color.GREEN, 20, 20);
        // The second string is raw XML for an empty scene sm. The third argument names sm as both
        // start and end scene of the reader, and its extra block holds marker m1, whose action is
        // aimed at img.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("s1", 0.1, 0.5, 0.3, 0.2, "<image id=\"img\" fileName=\"img/green.png\"/>")
                        + "<scene id=\"sm\" x=\"0\" y=\"0\" width=\"1\" height=\"0.1\"/>"},
                "<reader type=\"700\" start_scene=\"sm\" end_scene=\"sm\"><extra><marker id=\"mk\" name=\"m1\">"
                        + "<action type=\"804\" hidden=\"1\" targetId=\"img\"/></marker></extra></reader>");

        // Nothing in the image's own XML hides it, so INVISIBLE here comes from the marker's
        // action having run while the page opened.
        LayoutElement<?> image = ElementPage.element(reader, "img");
        assertEquals(View.INVISIBLE, image.getVisibility());
    }

    @Test
    public void physicsBodiesFallAndTheirCollisionRunsItsActions() throws Exception {
        File doc = doc();
        ElementPage.png(new File(doc, "img/ball.png"), Color.GREEN, 20, 20);
        ElementPage.png(new File(doc, "img/floor.png"), Color.BLACK, 20, 20);
        // square shapes; the bodies set no collisionType/filter, so they keep Box2D's default filter
        String shape = "<shape type=\"2\" density=\"1\" friction=\"0.3\"/>";
        // A full-page physics scene links three bodies to the images with the same ids. The two
        // balls sit at x 0.2 and 0.7, both at y 0.1 and sized 0.1 x 0.075; the static floor sits
        // at y 0.85. Only the contact between ball and floor has an action, aimed at mark.
        ReaderPrivateActivity reader = ElementPage.open(doc, new String[] {
                ElementPage.scene("w", 0, 0, 1, 1, "<physics id=\"phys\" idWorld=\"phys\" gravity=\"30\">"
                        + "<body id=\"ball\" name=\"ball\" idImg=\"ball\">" + shape + "</body>"
                        + "<body id=\"ball2\" name=\"ball2\" idImg=\"ball2\">" + shape + "</body>"
                        + "<body id=\"floor\" name=\"floor\" idImg=\"floor\" static=\"true\">" + shape
                        + "</body><collision type=\"contact\" bodyA=\"ball\" bodyB=\"floor\">"
                        + "<action type=\"804\" hidden=\"1\" targetId=\"mark\"/></collision></physics>")
                        + ElementPage.scene("b", 0.2, 0.1, 0.1, 0.075, "<image id=\"ball\" fileName=\"img/ball.png\"/>")
                        + ElementPage.scene("b2", 0.7, 0.1, 0.1, 0.075, "<image id=\"ball2\" fileName=\"img/ball.png\"/>")
                        + ElementPage.scene("f", 0, 0.85, 1, 0.05, "<image id=\"floor\" fileName=\"img/floor.png\"/>")
                        + ElementPage.scene("m", 0.05, 0.05, 0.1, 0.05, "<image id=\"mark\" fileName=\"img/ball.png\"/>")}, null);
        LayoutElement<?> ball = ElementPage.element(reader, "ball");
        LayoutElement<?> ball2 = ElementPage.element(reader, "ball2");
        LayoutElement<?> floor = ElementPage.element(reader, "floor");
        LayoutElement<?> mark = ElementPage.element(reader, "mark");
        // The floor's top is read before any step, so the later checks compare against where it
        // started.
        double floorTop = floor.getBounds().origin.y;

        // Steps 50 ms at a time, at most 60 times (3 s), until the collision's action leaves mark
        // no longer visible.
        for (int i = 0; i < 60 && mark.getDPVisibility(); i++) {
            ReaderFixture.run(50);
        }
        assertFalse("the ball hit the floor", mark.getDPVisibility());
        double ballBottom = ball.getBounds().origin.y + ball.getBounds().size.height;
        // The tolerance is half the ball's height, so the ball must rest on the floor, neither
        // stopping well above it nor sinking through it.
        assertEquals("the ball lies on the floor", floorTop, ballBottom, ball.getBounds().size.height / 2);
        // Both balls start at the same height with the same size and shape, so the second one must
        // end within 1 unit of the first, even though no action mentions it.
        assertEquals("so does the other one", ball.getBounds().origin.y, ball2.getBounds().origin.y, 1);
        assertEquals("the static floor stays", floorTop, floor.getBounds().origin.y, 1);
    }
}
