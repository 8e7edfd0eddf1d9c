package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;

import com.ralvavan.dp.reader.engine.OnPageChangeListener;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAbs;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Turning pages: three articles, the middle one a spread of two pages shown one at a time (portrait).
 * The pages are red, green | yellow, cyan; what shows is read from the window's pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderNavigationTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Page changes heard by a listener, as "article page gesture direction". */
    private final List<String> _heard = new ArrayList<String>();

    /** Readers left open by earlier tests share the reader's process-wide state with this one. */
    @Before
    @After
    public void closeReaders() {
        ReaderFixture.closeAll();
    }

    private File doc() throws Exception {
        return ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>"
                        + "<spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                        + "<spread pageId=\"p2\" id=\"p2\" width=\"1536\" height=\"1024\">"
                        + "<page pageId=\"p2a\" id=\"p2a\" name=\"2\" fileName=\"doc.pdf\" indexInPdf=\"1\" width=\"768\" height=\"1024\"/>"
                        + "<page pageId=\"p2b\" id=\"p2b\" name=\"3\" fileName=\"doc.pdf\" indexInPdf=\"2\" width=\"768\" height=\"1024\"/>"
                        + "</spread>"
                        + "<spread pageId=\"p3\" id=\"p3\" name=\"4\" fileName=\"doc.pdf\" indexInPdf=\"3\" width=\"768\" height=\"1024\"/>"
                        + "</pages></document>",
                "doc.pdf", ReaderFixture.pdf("1 0 0", "0 1 0", "1 1 0", "0 1 1"));
    }

    private ReaderView listen(ReaderPrivateActivity reader) {
        ReaderView readerView = ReaderFixture.find(reader, ReaderView.class);
        readerView.addPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture,
                    ReaderViewAbs.NavigationDirection direction) {
                _heard.add(articleIndex + " " + pageIndex + " " + isChangedByGesture + " " + direction);
            }
        });
        return readerView;
    }

    /** Colour of the page on screen (above its blue middle rectangle). */
    private static int shown(ReaderPrivateActivity reader) {
        android.graphics.Bitmap shot = ReaderFixture.screenshot(reader);
        return shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 4);
    }

    private String lastHeard() {
        return _heard.isEmpty() ? null : _heard.get(_heard.size() - 1);
    }

    @Test
    public void goToNextAndPreviousMoveThroughArticlesAndTheSpreadsPages() throws Exception {
        ReaderPrivateActivity reader = ReaderFixture.open(doc(), "issue1").get();
        ReaderView readerView = listen(reader);

        readerView.goToPageInArticle(1, 0);
        ReaderFixture.run(1500);
        assertEquals(Color.GREEN, shown(reader));
        assertEquals("1 0 false NEXT", lastHeard());

        readerView.next(true);
        ReaderFixture.run(1500);
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(1, readerView.getCurrentLayoutContainer().getCurrentPageIndexInSpread());
        assertEquals(Color.YELLOW, shown(reader));

        readerView.next(true);
        ReaderFixture.run(1500);
        assertEquals(Color.CYAN, shown(reader));
        assertEquals("2 0 false NEXT", lastHeard());

        // back into the spread, on its last page
        readerView.previous(true);
        ReaderFixture.run(1500);
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(Color.YELLOW, shown(reader));
        assertEquals("1 0 false PREVIOUS", lastHeard());
    }

    @Test
    public void swipesTurnThePages() throws Exception {
        ReaderPrivateActivity reader = ReaderFixture.open(doc(), "issue1").get();
        ReaderView readerView = listen(reader);

        ReaderFixture.drag(reader, 280, 235, 40, 235);
        assertEquals(1, readerView.getCurrentArticleIndex());
        assertEquals(Color.GREEN, shown(reader));
        assertEquals("1 0 true NEXT", lastHeard());

        ReaderFixture.drag(reader, 280, 235, 40, 235);
        assertEquals(Color.YELLOW, shown(reader));

        ReaderFixture.drag(reader, 40, 235, 280, 235);
        ReaderFixture.drag(reader, 40, 235, 280, 235);
        assertEquals(0, readerView.getCurrentArticleIndex());
        assertEquals(Color.RED, shown(reader));
        assertEquals("0 0 true PREVIOUS", lastHeard());
    }

    @Test
    public void theLastPageReadIsRestoredWhenTheDocumentIsOpenedAgain() throws Exception {
        File doc = doc();
        ActivityController<ReaderPrivateActivity> first = ReaderFixture.open(doc, "issue1");
        ReaderFixture.find(first.get(), ReaderView.class).goToPageInArticle(2, 0);
        ReaderFixture.run(1500);
        first.pause().stop().destroy();

        ReaderPrivateActivity reader = ReaderFixture.open(doc, "issue1").get();

        assertEquals(2, ReaderFixture.find(reader, ReaderView.class).getCurrentArticleIndex());
        assertEquals(Color.CYAN, shown(reader));
    }

    @Test
    public void theReaderLocationExtraOpensAtAPageOrAnAnchor() throws Exception {
        File doc = doc();
        Intent intent = ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue1"));
        // article 1, its spread, the spread's second page
        intent.putExtra(ReaderActivity.EXTRA_GO_TO_LOCATION, new PagePositionLocation(1, 0, 1));
        ReaderPrivateActivity reader = ReaderFixture.open(intent).get();
        assertEquals(1, ReaderFixture.find(reader, ReaderView.class).getCurrentArticleIndex());
        assertEquals(Color.YELLOW, shown(reader));

        intent.putExtra(ReaderActivity.EXTRA_GO_TO_LOCATION, new AnchorLocation("p3"));
        reader = ReaderFixture.open(intent).get();
        assertEquals(2, ReaderFixture.find(reader, ReaderView.class).getCurrentArticleIndex());
        assertEquals(Color.CYAN, shown(reader));
    }
}
