package com.ralvavan.dp.reader.parser;

import static com.ralvavan.dp.reader.parser.DocumentFolder.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** PDF-structure documents (start reader of type PDF) read through AVEDocumentController. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class PdfDocumentParsingTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static final String DOCUMENT = "<document canZoom=\"true\" zoomMax=\"3\" singleSnap=\"true\"><pages>"
            // a single page spread of part1, and a spread of two pages (PDF left, image right)
            + "<spread pageId=\"p1\" id=\"cover\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\""
            + " preview=\"prev/p1.jpg\" thumbnail=\"thumbs/p1.png\" statsInfo=\"cover-stat\" ressource=\"part1\"/>"
            + "<spread pageId=\"p2\" id=\"s2\">"
            + "<page pageId=\"p2a\" id=\"left\" name=\"2\" fileName=\"doc.pdf\" indexInPdf=\"1\" width=\"1536\" height=\"1024\""
            + " preview=\"prev/p2a.jpg\" thumbnail=\"thumbs/p2a.png\"/>"
            + "<page pageId=\"p2b\" id=\"right\" name=\"3\" fileName=\"right.jpg\" width=\"1536\" height=\"1024\"/>"
            + "</spread></pages>"
            + "<structure>"
            + "<page pageId=\"p1\">"
            + "<scene id=\"sc1\" x=\"0\" y=\"0\" width=\"0.5\" height=\"0.5\">"
            + "<shot id=\"sh1\" x=\"0\" y=\"0\" width=\"0.5\" height=\"0.25\" type=\"1\"/>"
            + "<actions><image id=\"img1\" fileName=\"img/a.png\"><action type=\"820\" anchor=\"m1\"/></image></actions></scene>"
            + "<scene id=\"sc2\" x=\"0.5\" y=\"0.5\" width=\"0.5\" height=\"0.5\">"
            + "<actions><action type=\"801\" articleId=\"s2\"/></actions></scene>"
            + "</page>"
            + "<page pageId=\"p2\"><scene id=\"sc3\" x=\"0.5\" y=\"0\" width=\"0.5\" height=\"1\">"
            + "<shot id=\"sh3\" x=\"0.5\" y=\"0\" width=\"0.25\" height=\"0.5\" type=\"2\"/></scene></page>"
            + "<reader type=\"711\" scene_list=\"sc1,sc2\"><smartReading/></reader>"
            + "<reader type=\"730\" scene_list=\"sc2,sc3\"><extra><image id=\"zoom\" fileName=\"img/z.png\"/></extra></reader>"
            + "<reader type=\"700\" start_scene=\"sc3\" end_scene=\"sc3\"><extra><marker id=\"mk\" name=\"m1\"/></extra></reader>"
            + "</structure></document>";

    private AVEDocument parse(String documentXml) throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"), "documentInfo.xml", DocumentFolder.documentInfo("PDF", "document.xml"),
                "document.xml", documentXml);
        DocumentFolder.Result result = DocumentFolder.parse(doc);
        assertTrue(result.success);
        return result.document;
    }

    private static Spread spread(AVEDocument document, int article) {
        Article a = document.getArticles().get(article);
        assertEquals(1, a.getLayouts().size());
        assertEquals(1, a.getLayouts().get(0).getPages().size());
        return (Spread) a.getLayouts().get(0).getPages().get(0);
    }

    private static void assertRect(double x, double y, double w, double h, Constants.Rect r) {
        assertEquals(x, r.origin.x, 1e-6);
        assertEquals(y, r.origin.y, 1e-6);
        assertEquals(w, r.size.width, 1e-6);
        assertEquals(h, r.size.height, 1e-6);
    }

    @Test
    public void pdfDocumentBecomesArticlesSpreadsPagesMotionsAndElements() throws Exception {
        AVEDocument document = parse(DOCUMENT);
        String root = document.getDocumentPath();

        assertEquals(Constants.AVEDocumentType.AVEDocumentTypePdf, document.getDocumentType());
        assertTrue(document.isSingleSnapMode());
        assertEquals(2, document.getArticles().size());

        // spread 1: one page of part1
        Spread cover = spread(document, 0);
        assertEquals("p1", cover.getIndex());
        assertEquals("cover", cover.getId());
        assertEquals("0", cover.getPageIndex());
        assertEquals("cover-stat", cover.getStatTag());
        assertRect(0, 0, 768, 1024, new Constants.Rect(new Constants.Point(), cover.getSize()));
        assertEquals(1f, cover.getOriginalScale(), 1e-6);
        assertEquals(path(root + "/.zavepart/part1/prev/p1.jpg"), path(cover.getPreviewFilePath()));
        assertEquals(path(root + "/thumbs/p1.png"), path(cover.getThumbnailFilePath()));
        LEBackgroundPDFDescription coverPdf = (LEBackgroundPDFDescription) cover.getLayoutElements().get(0);
        assertSame(coverPdf, cover.getBackgroundElements().get(0));
        assertEquals(path(root + "/.zavepart/part1/doc.pdf"), path(coverPdf.getFileSource().getAbsoluteFilePath()));
        assertEquals(0, coverPdf.getPageIndex());
        assertTrue("tiles only when scaled: the spread has a jpg preview", coverPdf.isTileOnlyWhenScaledEnabled());
        assertRect(0, 0, 1, 1, coverPdf.getRelativeFrame());

        // spread 2: two pages side by side
        Spread two = spread(document, 1);
        assertEquals(2, two.getPages().size());
        assertEquals("1,2", two.getPageIndex());
        assertRect(0, 0, 3072, 1024, new Constants.Rect(new Constants.Point(), two.getSize()));
        Page left = two.getPages().get(0);
        assertEquals("left", left.getId());
        assertEquals(2f, left.getOriginalScale(), 1e-6);
        assertEquals(path(root + "/prev/p2a.jpg"), path(left.getPreviewFilePath()));
        assertEquals(path(root + "/thumbs/p2a.png"), path(left.getThumbnailFilePath()));
        assertEquals(2, two.getBackgroundElements().size());
        LEBackgroundPDFDescription leftPdf = (LEBackgroundPDFDescription) two.getBackgroundElements().get(0);
        assertEquals(1, leftPdf.getPageIndex());
        assertRect(0, 0, 0.5, 1, leftPdf.getRelativeFrame());
        assertEquals(path(left.getPreviewFilePath()), path(leftPdf.getBackgroundImagePath()));
        LEImageDescription rightImage = (LEImageDescription) two.getBackgroundElements().get(1);
        assertRect(0.5, 0, 0.5, 1, rightImage.getRelativeFrame());
        assertEquals(path(root + "/right.jpg"), path(rightImage.getFilePath()));

        // scenes, and the elements of <actions>
        assertSame(cover, document.getScenes().get("sc1"));
        assertSame(two, document.getScenes().get("sc3"));
        assertEquals("1", document.getSceneType().get("sc1"));
        List<LayoutElementDescription> coverElements = cover.getLayoutElements();
        LEImageDescription image = (LEImageDescription) coverElements.get(1);
        assertEquals("img1", image.getID());
        assertEquals(path(root + "/img/a.png"), path(image.getFilePath()));
        assertRect(0, 0, 384, 512, image.getFrame());
        AveActionGoToAnchor goToAnchor = (AveActionGoToAnchor) image.getAveActions(AveActionDescription.TriggerType.Click).get(0);
        assertEquals("m1", goToAnchor.getAnchorName());
        LEImageDescription button = (LEImageDescription) coverElements.get(2);
        assertTrue(button.isButton());
        assertTrue(button.isTransparentInLayout());
        assertRect(384, 512, 384, 512, button.getFrame());
        assertEquals("s2", ((AveActionGoToArticle) button.getAllAveActions().get(0)).getArticleID());

        // the element of a reader's <extra> goes in every scene of the reader
        LEImageDescription zoomOnCover = (LEImageDescription) coverElements.get(3);
        assertEquals("zoom", zoomOnCover.getID());
        assertRect(384, 512, 384, 512, zoomOnCover.getFrame());
        LEImageDescription zoomOnTwo = (LEImageDescription) two.getLayoutElements().get(2);
        assertEquals("zoom", zoomOnTwo.getID());
        assertRect(1536, 0, 1536, 1024, zoomOnTwo.getFrame());
        assertEquals("sc3", document.getSceneIdOfLayoutElement("zoom"));

        // reading motions: 711 over sc1 and sc2 on spread 1; 730 from sc2 (spread 1) to sc3 (spread 2)
        assertEquals(2, cover.getReadingMotions().size());
        ReadingMotion reading = cover.getReadingMotions().get(0);
        assertEquals("711", reading.getType());
        assertEquals("p1", reading.getPageID());
        assertEquals(2, reading.getReadingZones().size());
        ReadingZone zone1 = reading.getReadingZones().get(0);
        assertEquals("sc1", zone1.getSceneID());
        assertRect(0, 0, 0.5, 0.5, zone1.getZone());
        assertEquals(Constants.ReadingZoneType.ReadingZoneTypeText, zone1.getType());
        assertEquals("sh1", zone1.getShots().get(0));
        assertRect(0, 0, 0.5, 0.25, zone1.getShotRects().get("sh1"));
        assertEquals("sc2", reading.getReadingZones().get(1).getSceneID());

        ReadingMotion zoom = cover.getReadingMotions().get(1);
        assertEquals("730", zoom.getType());
        assertEquals(1, two.getReadingMotions().size());
        ReadingMotion zoomOnNextSpread = two.getReadingMotions().get(0);
        assertSame(zoomOnNextSpread, zoom.getNextReadingMotion());
        assertSame(zoom, zoomOnNextSpread.getPreviousReadingMotion());
        assertEquals("730", zoomOnNextSpread.getType());
        assertEquals("p2", zoomOnNextSpread.getPageID());
        ReadingZone zone3 = zoomOnNextSpread.getReadingZones().get(0);
        assertEquals("sc3", zone3.getSceneID());
        assertRect(0.5, 0, 0.5, 1, zone3.getZone());
        assertEquals(Constants.ReadingZoneType.ReadingZoneTypeImage, zone3.getType());
        assertEquals("sh3", zone3.getShots().get(0));

        // anchors: every named spread, and the marker of an <extra>
        assertEquals(0, document.getAnchor("cover").getArticleIndex());
        assertEquals(1, document.getAnchor("s2").getArticleIndex());
        Anchor marker = document.getAnchor("m1");
        assertEquals(Anchor.AnchorType.Marker, marker.getAnchorType());
        assertEquals(1, marker.getArticleIndex());
        assertEquals("mk", marker.getLayoutElementID());
        LEMarkerDescription markerOnTwo = two.getMarkers().get(0);
        assertEquals("m1", markerOnTwo.getMarkerName());
        assertNotNull(two.findLayoutElementDescriptionByID("mk"));

        // defaults of a PDF document: spread bar and PDF menu bar
        assertTrue(document.getLayoutDesc().get(AVEDocument.DEFAULT_LAYOUT_ID).getBrowseBar() instanceof SpreadBarDescription);
        assertNotNull(document.getMenuBar());
    }

    @Test
    public void aReaderWithSmartReadingAndAnExtraGivesOneMotionPerSpread() throws Exception {
        AVEDocument document = parse("<document><pages>"
                + "<spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                + "</pages><structure><page pageId=\"p1\"><scene id=\"s1\" x=\"0\" y=\"0\" width=\"0.5\" height=\"0.5\"/>"
                + "<scene id=\"s2\" x=\"0.5\" y=\"0.5\" width=\"0.5\" height=\"0.5\"/></page>"
                + "<reader type=\"711\" scene_list=\"s1,s2\"><smartReading/><extra><image id=\"i\" fileName=\"i.png\"/></extra></reader>"
                + "</structure></document>");

        assertEquals(1, spread(document, 0).getReadingMotions().size());
    }

    @Test
    public void aSpreadAfterALoosePageAndReadersInShortFormKeepTheirContent() throws Exception {
        AVEDocument document = parse("<document><pages>"
                + "<page pageId=\"a\" id=\"pa\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                + "<spread pageId=\"s\" id=\"s\">"
                + "<page pageId=\"b\" id=\"pb\" name=\"2\" fileName=\"doc.pdf\" indexInPdf=\"1\" width=\"768\" height=\"1024\"/>"
                + "<page pageId=\"c\" id=\"pc\" name=\"3\" fileName=\"doc.pdf\" indexInPdf=\"2\" width=\"768\" height=\"1024\"/>"
                + "</spread></pages><structure><page pageId=\"a\"><scene id=\"sc1\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/></page>"
                + "<reader type=\"711\" scene_list=\"sc1\"><smartReading showOverlay=\"false\"/></reader>"
                + "<reader type=\"730\" start_scene=\"sc1\"><extra><image id=\"z\" fileName=\"z.png\"/></extra></reader>"
                + "</structure></document>");

        assertEquals(2, document.getArticles().size());
        assertEquals(2, spread(document, 1).getPages().size());
        Spread first = spread(document, 0);
        assertNotNull("the element of a reader with a start scene only", first.findLayoutElementDescriptionByID("z"));
        assertEquals(2, first.getReadingMotions().size());
        assertFalse(first.getReadingMotions().get(0).getReadingMotionDescription().isShowOverlay());
        assertNull("the next reader's motion keeps its own settings", first.getReadingMotions().get(1).getReadingMotionDescription());
    }

    @Test
    public void loosePagesAreWrappedInTheirOwnSpread() throws Exception {
        AVEDocument document = parse("<document><pages>"
                + "<page pageId=\"a\" id=\"pa\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\" width=\"768\" height=\"1024\"/>"
                + "<page pageId=\"b\" id=\"pb\" name=\"2\" fileName=\"b.png\" width=\"768\" height=\"1024\"/>"
                + "</pages></document>");

        assertEquals(2, document.getArticles().size());
        Spread second = spread(document, 1);
        assertEquals("b", second.getIndex());
        assertEquals(1, second.getPages().size());
        assertEquals("1", second.getPageIndex());
        assertRect(0, 0, 768, 1024, new Constants.Rect(new Constants.Point(), second.getSize()));
        LEImageDescription background = (LEImageDescription) second.getBackgroundElements().get(0);
        assertRect(0, 0, 1, 1, background.getRelativeFrame());
        assertFalse(background.isButton());
        assertEquals(1, document.getIndexForArticle("pb"));
    }
}
