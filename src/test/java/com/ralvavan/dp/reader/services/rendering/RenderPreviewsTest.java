package com.ralvavan.dp.reader.services.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.ralvavan.dp.reader.ReaderFixture;
import com.ralvavan.dp.reader.ReaderPrivateActivity;
import com.ralvavan.dp.reader.layoutelements.ElementPage;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * On a screen longer than 1280 pixels the reader has RenderPreviewsEngine render the PDF pages,
 * through PdfRendererClient bound to PdfRendererService, into the document's .previews folder;
 * each page background then shows its preview.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1340dp-mdpi")
public class RenderPreviewsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Readers left open by earlier tests share the reader's process-wide state with this one. */
    @Before
    @After
    public void closeReaders() {
        ReaderFixture.closeAll();
    }

    /** Binds PdfRendererService and writes a document of two spreads, given their background attributes. */
    private File document(String first, String second, String... colors) throws Exception {
        // The system's part: binding PdfRendererService hands out the binder the service returns.
        Application app = RuntimeEnvironment.getApplication();
        PdfRendererService service = Robolectric.setupService(PdfRendererService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PdfRendererService.class), service.onBind(null));
        return ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", "<document><pages>"
                        + "<spread pageId=\"p1\" id=\"p1\" name=\"1\" " + first + " width=\"768\" height=\"1024\"/>"
                        + "<spread pageId=\"p2\" id=\"p2\" name=\"2\" " + second + " width=\"768\" height=\"1024\"/>"
                        + "</pages></document>",
                "doc.pdf", ReaderFixture.pdf(colors));
    }

    @Test
    public void pagesArePreviewedThroughTheServiceAndTheBackgroundShowsThePreview() throws Exception {
        File doc = document("fileName=\"doc.pdf\" indexInPdf=\"0\"", "fileName=\"doc.pdf\" indexInPdf=\"1\"", "1 0 0", "0 1 0");

        ReaderPrivateActivity reader = ReaderFixture.open(doc, "issue1").get();
        ReaderFixture.run(2000);

        // 800 wide (the screen's shorter side), 800 * 1024 / 768 high; article-page-background
        File first = new File(doc, ".previews/800x1066_0-0-0.jpg");
        File second = new File(doc, ".previews/800x1066_1-0-0.jpg");
        assertTrue(first.exists());
        assertTrue(second.exists());
        Bitmap rendered = BitmapFactory.decodeFile(second.getAbsolutePath());
        int pixel = rendered.getPixel(100, 100);
        // JPEG: about green
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) < 16 && Color.green(pixel) > 239 && Color.blue(pixel) < 16);
        LEBackgroundPDF background = ReaderFixture.find(reader, LEBackgroundPDF.class);
        ImageView previewView = (ImageView) background.getChildAt(0);
        assertNotNull(previewView.getDrawable());
        Bitmap shown = ((BitmapDrawable) previewView.getDrawable()).getBitmap();
        assertEquals(800, shown.getWidth());
        assertEquals(1066, shown.getHeight());
    }

    @Test
    public void anImagePageShowsAndTheFollowingPdfPageIsStillPreviewed() throws Exception {
        File doc = document("fileName=\"page.png\"", "fileName=\"doc.pdf\" indexInPdf=\"0\"", "0 1 0");
        ElementPage.png(new File(doc, "page.png"), Color.MAGENTA, 768, 1024);

        ReaderPrivateActivity reader = ReaderFixture.open(doc, "issue1").get();
        ReaderFixture.run(2000);

        Bitmap shot = ReaderFixture.screenshot(reader);
        assertEquals(Color.MAGENTA, shot.getPixel(shot.getWidth() / 2, shot.getHeight() / 2));
        assertTrue(new File(doc, ".previews/800x1066_1-0-0.jpg").exists());
    }

    @Test
    public void aPageThatGivesNoPreviewLeavesTheFollowingPagePreviewed() throws Exception {
        // the first spread names a page that the PDF doesn't have
        File doc = document("fileName=\"doc.pdf\" indexInPdf=\"5\"", "fileName=\"doc.pdf\" indexInPdf=\"0\"", "0 1 0");

        ReaderFixture.open(doc, "issue1").get();
        ReaderFixture.run(2000);

        assertTrue(new File(doc, ".previews/800x1066_1-0-0.jpg").exists());
    }
}
