package com.ralvavan.dp.reader.parser;

import static com.ralvavan.dp.reader.parser.DocumentFolder.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEBackgroundPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** Magazine documents (start reader not of type PDF) read through AVEDocumentController. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class MagazineDocumentParsingTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private AVEDocument parse(String magazineXml, String... otherFiles) throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"), "documentInfo.xml", DocumentFolder.documentInfo("MAG", "content.xml"),
                "content.xml", magazineXml);
        DocumentFolder.write(doc, otherFiles);
        DocumentFolder.Result result = DocumentFolder.parse(doc);
        assertTrue(result.success);
        return result.document;
    }

    private static void assertRect(double x, double y, double w, double h, Constants.Rect r) {
        assertEquals(x, r.origin.x, 1e-6);
        assertEquals(y, r.origin.y, 1e-6);
        assertEquals(w, r.size.width, 1e-6);
        assertEquals(h, r.size.height, 1e-6);
    }

    @Test
    public void magazineBecomesArticlesWithALayoutPerOrientationPagesAndElements() throws Exception {
        AVEDocument document = parse("<magazine pageNavigation=\"swipe\" rightToLeft=\"true\" summaryArticleId=\"a2\">"
                + "<layout id=\"portrait\" width=\"768\" height=\"1024\" orientation=\"2\"/>"
                + "<layout id=\"landscape\" width=\"1024\" height=\"768\" orientation=\"1\"/>"
                + "<article id=\"a1\" title=\"First\" ressource=\"part1\">"
                + "<page layout=\"portrait\" id=\"a1p\" fileName=\"a1p.pdf\" indexInPdf=\"2\" thumbnail=\"th/a1p.png\">"
                + "<scene id=\"s1\" x=\"0.5\" y=\"0\" width=\"0.5\" height=\"0.25\"><image id=\"logo\" fileName=\"logo.png\" groups=\"g1,g2\"/></scene>"
                + "<scene id=\"s2\"><marker id=\"mk\" name=\"intro\"><action type=\"801\" articleId=\"a2\"/></marker></scene>"
                + "</page>"
                + "<page layout=\"landscape\" id=\"a1l\" fileName=\"a1l.jpg\" ressource=\"part2\"/>"
                + "</article>"
                + "<article id=\"a2\" title=\"Second\">"
                + "<page layout=\"portrait\" id=\"a2p\" width=\"600\" height=\"800\" backgroundColor=\"#FF000080\" transition=\"push\"/>"
                + "</article></magazine>");
        String root = document.getDocumentPath();

        assertEquals(Constants.AVEDocumentType.AVEDocumentTypeMag, document.getDocumentType());
        assertEquals(AVEDocument.NavigationModeType.SWIPE, document.getPageNavigation());
        assertTrue(document.isRightToLeftMode());
        assertEquals(1, document.getIndexForSummaryArticle());
        assertTrue(document.isAvailableHLayout());
        assertTrue(document.isAvailableVLayout());

        assertEquals(2, document.getArticles().size());
        Article first = document.getArticles().get(0);
        assertEquals("First", first.getTitle());
        assertEquals(2, first.getLayouts().size());
        Layout portrait = first.getLayouts().get(0);
        Layout landscape = first.getLayouts().get(1);
        assertEquals("portrait", portrait.getLayoutDescription().getId());
        assertEquals("landscape", landscape.getLayoutDescription().getId());
        assertSame(portrait, first.getLayout(document.getLayoutDesc().get("portrait")));
        assertEquals("portrait", first.getBestLayout(RuntimeEnvironment.getApplication()).getId());

        // a page takes its layout's size; files come from the article's part, thumbnails from the root
        Page cover = portrait.getPages().get(0);
        assertEquals("a1p", cover.getId());
        assertEquals("0", cover.getPageIndex());
        assertEquals(0, cover.getArticleIndex());
        assertRect(0, 0, 768, 1024, new Constants.Rect(new Constants.Point(), cover.getSize()));
        assertEquals(path(root + "/th/a1p.png"), path(cover.getThumbnailFilePath()));
        LEBackgroundPDFDescription pdf = (LEBackgroundPDFDescription) cover.getBackgroundElements().get(0);
        assertSame(pdf, cover.getLayoutElements().get(0));
        assertEquals(path(root + "/.zavepart/part1/a1p.pdf"), path(pdf.getFileSource().getAbsoluteFilePath()));
        assertEquals(2, pdf.getPageIndex());

        // scene elements, framed by their scene
        LEImageDescription logo = (LEImageDescription) cover.getLayoutElements().get(1);
        assertEquals("logo", logo.getID());
        assertRect(384, 0, 384, 256, logo.getFrame());
        assertTrue(logo.isInGroup("g2"));
        assertEquals("s1", document.getSceneIdOfLayoutElement("logo"));
        assertSame(cover, document.getScenes().get("s1"));
        LEMarkerDescription marker = (LEMarkerDescription) cover.getLayoutElements().get(2);
        assertSame(marker, cover.getMarkers().get(0));
        assertRect(0, 0, 768, 1024, marker.getFrame());
        assertEquals("a2", ((AveActionGoToArticle) marker.getAllAveActions().get(0)).getArticleID());

        // the landscape page: image background from the page's own part
        Page landscapePage = landscape.getPages().get(0);
        assertEquals("1", landscapePage.getPageIndex());
        assertEquals(0, landscapePage.getIndexInArticle());
        assertRect(0, 0, 1024, 768, new Constants.Rect(new Constants.Point(), landscapePage.getSize()));
        LEImageDescription image = (LEImageDescription) landscapePage.getBackgroundElements().get(0);
        assertEquals(path(root + "/.zavepart/part2/a1l.jpg"), path(image.getFilePath()));

        Page second = document.getArticles().get(1).getLayouts().get(0).getPages().get(0);
        assertEquals("2", second.getPageIndex());
        assertRect(0, 0, 600, 800, new Constants.Rect(new Constants.Point(), second.getSize()));
        assertEquals(Color.argb(0x80, 0xFF, 0, 0), second.getBackgroundColor());
        assertEquals(PageTransition.TransitionType.PUSH, second.getTransition().getType());

        // anchors: every page, and the markers
        Anchor page = document.getAnchor("a2p");
        assertEquals(Anchor.AnchorType.Page, page.getAnchorType());
        assertEquals(1, page.getArticleIndex());
        Anchor intro = document.getAnchor("intro");
        assertEquals(Anchor.AnchorType.Marker, intro.getAnchorType());
        assertEquals(0, intro.getArticleIndex());
        assertEquals("mk", intro.getLayoutElementID());

        // magazine defaults: a stack bar per layout and the magazine menu bar
        assertTrue(document.getLayoutDesc().get("landscape").getBrowseBar() instanceof StackBarDescription);
        assertTrue(document.getMenuBar().containsItem(MenuBarItemDescription.TYPE_STACKBAR));
    }

    @Test
    public void pagesWithoutLayoutGoInTheFirstDeclaredLayout() throws Exception {
        AVEDocument document = parse("<magazine>"
                + "<layout id=\"portrait\" width=\"768\" height=\"1024\"/>"
                + "<layout id=\"landscape\" width=\"1024\" height=\"768\"/>"
                + "<article id=\"a\"><page id=\"p\"/></article></magazine>");

        Layout layout = document.getArticles().get(0).getLayouts().get(0);
        assertEquals("portrait", layout.getLayoutDescription().getId());
        assertRect(0, 0, 768, 1024, new Constants.Rect(new Constants.Point(), layout.getPages().get(0).getSize()));
    }

    @Test
    public void aDocumentWithoutLayoutsUsesTheDefaultLayoutAndSkipsEmptyArticles() throws Exception {
        AVEDocument document = parse("<magazine><article id=\"empty\"/><article id=\"a\"><page id=\"p\" width=\"500\" height=\"700\"/></article></magazine>");

        assertEquals(1, document.getArticles().size());
        Layout layout = document.getArticles().get(0).getLayouts().get(0);
        assertEquals(AVEDocument.DEFAULT_LAYOUT_ID, layout.getLayoutDescription().getId());
        assertEquals(0, layout.getPages().get(0).getArticleIndex());
        assertEquals(0, document.getAnchor("p").getArticleIndex());
    }
}
