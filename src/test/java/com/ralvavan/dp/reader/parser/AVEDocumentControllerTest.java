package com.ralvavan.dp.reader.parser;

import static com.ralvavan.dp.reader.parser.DocumentFolder.path;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.TocContent;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.gui.SpreadBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;
import com.ralvavan.dp.reader.model.stats.ATXitiStatSettings;
import com.ralvavan.dp.reader.model.stats.GoogleStatSettings;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.ralvavan.dp.reader.model.stats.StatsType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

/** What AVEDocumentController reads besides the start reader (gallery, gui, toc, stats), and its failures. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class AVEDocumentControllerTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private static final String ONE_SPREAD = "<document><pages><spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\""
            + " indexInPdf=\"0\" width=\"768\" height=\"1024\"/></pages></document>";

    @Test
    public void readsGalleryGuiTocAndStatsOfTheDocument() throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"),
                "documentInfo.proj", "<documentInfo><readers><reader id=\"r\" type=\"PDF\" startReader=\"true\" fileName=\"document.xml\""
                        + " toc=\"toc.xml\"/></readers><document/>"
                        + "<stats type=\"2\" siteId=\"123\" subDomain=\"logc1\" subsiteId=\"4\" pagePattern=\"p-%s\" issueId=\"i1\"/>"
                        + "<stats type=\"4\" accountId=\"UA-1\" pagePattern=\"g-%s\" issueId=\"i2\"/></documentInfo>",
                "document.xml", ONE_SPREAD,
                "gallery.xml", "<gallery><layout folder=\"Fullscreen\"><background color=\"rgba(255,0,0,0.5)\" image=\"bg.png\"/>"
                        + "<groups height=\"44\"><group color=\"#00FF00FF\"/></groups></layout>"
                        + "<sort name=\"By year\" sort=\"year\"/><sort name=\"By title\" sort=\"title\"/>"
                        + "<image fileName=\"g/a.jpg\" displayName=\"a\" year=\"2001\" title=\"Zeta\"/>"
                        + "<image fileName=\"g/b.jpg\" displayName=\"b\" year=\"1999\" title=\"Alpha\" galleryScale=\"2\"><caption>Bee</caption></image>"
                        + "</gallery>",
                "gui.xml", "<gui><menuBar type=\"0\" height=\"50\" position=\"0\" color=\"#11223344\" backgroundImage=\"gui/bar.png\">"
                        + "<item type=\"1\" title=\"Close\"/><item type=\"10\" title=\"Go\" image=\"gui/go.png\"><action type=\"801\" articleId=\"p1\"/></item>"
                        + "</menuBar><browseBar type=\"spreadBar\" height=\"90\" position=\"1\" alwaysVisible=\"true\" arrows=\"false\" popupSize=\"150\"/></gui>",
                "toc.xml", "<toc title=\"Contents\"><entry title=\"Cover\" target=\"p1\"><entry title=\"Intro\" target=\"m1\"/></entry>"
                        + "<entry title=\"End\" target=\"p9\"/></toc>");

        DocumentFolder.Result result = DocumentFolder.parse(doc);
        assertTrue(result.success);
        AVEDocument document = result.document;
        String root = document.getDocumentPath();

        AVEGallery gallery = document.getGallery();
        assertEquals(Color.argb(128, 255, 0, 0), gallery.getGalleryDescription().getBackgroundColor());
        assertEquals(Color.GREEN, gallery.getGalleryDescription().getGroups().get(0).getColor());
        assertEquals(2, gallery.getSorts().size());
        assertEquals("year", gallery.getSortNamed("By year").getSort());
        List<LEImageDescription> images = gallery.getImageCollection();
        assertEquals(2, images.size());
        assertEquals(path(root + "/g/b.jpg"), path(images.get(1).getFilePath()));
        assertEquals("Bee", images.get(1).getCaption());
        assertEquals(2f, gallery.getMaxGalleryScale(), 1e-6);

        MenuBarDescription menuBar = document.getMenuBar();
        assertEquals(50, menuBar.getHeight());
        assertEquals(MenuBarDescription.POSITION_BOTTOM, menuBar.getPosition());
        assertEquals(Color.argb(0x44, 0x11, 0x22, 0x33), menuBar.getColor());
        assertEquals(path(root + "/gui/bar.png"), path(menuBar.getBackgroundImageFilePath()));
        assertEquals(2, menuBar.getItems().size());
        MenuBarItemDescription go = menuBar.getItems().get(1);
        assertEquals(MenuBarItemDescription.TYPE_ACTION, go.getType());
        assertEquals("Go", go.getTitle());
        assertEquals(path(root + "/gui/go.png"), path(go.getImageFilePath()));
        assertEquals("p1", ((AveActionGoToArticle) go.getAveAction()).getArticleID());
        SpreadBarDescription spreadBar = (SpreadBarDescription) document.getLayoutDesc().get(AVEDocument.DEFAULT_LAYOUT_ID).getBrowseBar();
        assertEquals(90, spreadBar.getHeight());
        assertEquals(SpreadBarDescription.POSITION_TOP, spreadBar.getPosition());
        assertTrue(spreadBar.isAlwaysVisible());
        assertFalse(spreadBar.useArrows());
        assertEquals(150, spreadBar.getPopUpSize());

        TocContent toc = document.getTocContent();
        assertEquals("Contents", toc.getTitle());
        assertEquals(2, toc.getEntries().size());
        TocContent.Entry intro = toc.getEntries().get(0).getChildren().get(0);
        assertEquals("Intro", intro.getTitle());
        assertEquals("m1", intro.getTarget());
        assertEquals("p9", toc.getEntries().get(1).getTarget());

        List<StatSettings> stats = document.getStatsSettings();
        assertEquals(2, stats.size());
        ATXitiStatSettings xiti = (ATXitiStatSettings) stats.get(0);
        assertEquals(StatsType.ATXITI, xiti.getType());
        assertEquals("logc1", xiti.getSubDomain());
        assertEquals("123", xiti.getSiteId());
        assertEquals("4", xiti.getSubSiteId());
        assertEquals("p-%s", xiti.getPagePattern());
        assertEquals("i1", xiti.getIssueId());
        GoogleStatSettings google = (GoogleStatSettings) stats.get(1);
        assertEquals(StatsType.GOOGLE, google.getType());
        assertEquals("UA-1", google.getAccountID());
        assertEquals("g-%s", google.getPagePattern());
        assertEquals("i2", google.getIssueId());
    }

    @Test
    public void readsTheStatsOfADocumentInfoXml() throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"),
                "documentInfo.xml", "<documentInfo><readers><reader id=\"r\" type=\"PDF\" startReader=\"true\" fileName=\"document.xml\"/>"
                        + "</readers><document/><stats type=\"4\" accountId=\"UA-1\"/></documentInfo>",
                "document.xml", ONE_SPREAD);

        List<StatSettings> stats = DocumentFolder.parse(doc).document.getStatsSettings();
        assertEquals(1, stats.size());
        assertEquals("UA-1", ((GoogleStatSettings) stats.get(0)).getAccountID());
    }

    @Test
    public void gallerySortOrdersAndGroupsImagesByTheSortAttribute() throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"),
                "documentInfo.xml", DocumentFolder.documentInfo("PDF", "document.xml"),
                "document.xml", ONE_SPREAD,
                "gallery.xml", "<gallery><layout folder=\"f\"><groups><group color=\"#FF0000FF\"/><group color=\"#0000FFFF\"/></groups></layout>"
                        + "<sort name=\"By year\" sort=\"year\"/>"
                        + "<image fileName=\"a.jpg\" displayName=\"a\" year=\"2001\"/><image fileName=\"b.jpg\" displayName=\"b\" year=\"1999\"/>"
                        + "<image fileName=\"c.jpg\" displayName=\"c\" year=\"2001\"/><image fileName=\"d.jpg\" displayName=\"d\"/></gallery>");
        AVEGallery gallery = DocumentFolder.parse(doc).document.getGallery();

        gallery.sortImagesBy(gallery.getSorts().get(0).getSort());

        StringBuilder order = new StringBuilder();
        for (LEImageDescription image : gallery.getImageCollection()) {
            order.append(image.getDisplayName());
        }
        assertEquals("bacd", order.toString());
        assertEquals(Color.RED, gallery.getGroupOf("b").getColor());
        assertEquals(Color.BLUE, gallery.getGroupOf("a").getColor());
        assertEquals(Color.BLUE, gallery.getGroupOf("c").getColor());
    }

    @Test
    public void aBrowseBarNamingALayoutOnlySetsThatLayout() throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"),
                "documentInfo.xml", DocumentFolder.documentInfo("MAG", "content.xml"),
                "content.xml", "<magazine><layout id=\"portrait\" width=\"768\" height=\"1024\"/><layout id=\"landscape\" width=\"1024\" height=\"768\"/>"
                        + "<article id=\"a\"><page id=\"p\"/></article></magazine>",
                "magazine.xml", "<gui><browseBar type=\"stackBar\" layout=\"landscape\" articleWidth=\"300\" articleGap=\"10\"/></gui>");
        AVEDocument document = DocumentFolder.parse(doc).document;

        StackBarDescription landscape = (StackBarDescription) document.getLayoutDesc().get("landscape").getBrowseBar();
        assertEquals(300, landscape.getArticleWidth());
        assertEquals(10, landscape.getArticleGap());
        StackBarDescription portrait = (StackBarDescription) document.getLayoutDesc().get("portrait").getBrowseBar();
        assertEquals("the default stack bar", 40, portrait.getArticleGap());
    }

    @Test
    public void aFolderWithoutDocumentInfoFails() throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"), "document.xml", ONE_SPREAD);

        DocumentFolder.Result result = DocumentFolder.parse(doc);

        assertFalse(result.success);
        assertNull(result.document);
    }

    @Test
    public void aStartReaderNamingAMissingFileFails() throws Exception {
        File doc = DocumentFolder.write(_tmp.newFolder("doc"), "documentInfo.xml", DocumentFolder.documentInfo("PDF", "missing.xml"));

        DocumentFolder.Result result = DocumentFolder.parse(doc);

        assertFalse(result.success);
        assertNull(result.document);
    }
}
