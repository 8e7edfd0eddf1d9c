package com.ralvavan.dp.reader.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * The last page read and the drawings, kept in the document's .readerpersistence and read back by a
 * new instance after the reader is paused and resumed (ReaderView.onPause / onResume).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPersistanceTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private final Context _context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ReaderPersistance.releaseInstance();
        Persistor.releaseInstance();
    }

    /** What ReaderView does on pause then resume, with a document parsed again. */
    private ReaderPersistance pauseAndResume(File doc) {
        Persistor.releaseInstance();
        ReaderPersistance.releaseInstance();
        Persistor.getInstance(_context).initialize(doc.getAbsolutePath());
        return ReaderPersistance.getInstance(null, new AVEDocument(doc.getAbsolutePath()));
    }

    @Test
    public void lastPageAndDrawingsSurviveANewInstance() throws Exception {
        File doc = _tmp.newFolder("doc");
        Persistor.getInstance(_context).initialize(doc.getAbsolutePath());
        ReaderPersistance persistance = ReaderPersistance.getInstance(null, new AVEDocument(doc.getAbsolutePath()));
        persistance.onPageSelected(null, 3, 2, true, null);
        Bitmap drawing = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        drawing.eraseColor(Color.RED);
        String kept = persistance.setDraw("draw1", 0, drawing);
        String erased = persistance.setDraw("draw2", 1, drawing);
        persistance.resetDraw("draw2");

        ReaderPersistance restored = pauseAndResume(doc);

        assertEquals(3, restored.getArticleIndex());
        assertEquals(2, restored.getPageIndex());
        Map<Integer, String> draws = restored.getDraws("draw1");
        assertEquals(1, draws.size());
        assertEquals(kept, draws.get(0));
        assertTrue(new File(kept).exists());
        assertTrue(restored.getDraws("draw2").isEmpty());
        assertFalse(new File(erased).exists());
    }

    @Test
    public void theLastPageIsNotSavedWhenTheDocumentSaysSo() throws Exception {
        File doc = _tmp.newFolder("doc");
        Persistor.getInstance(_context).initialize(doc.getAbsolutePath());
        AVEDocument document = new AVEDocument(doc.getAbsolutePath());
        document.setLastPageReadSaved(false);
        ReaderPersistance.getInstance(null, document).onPageSelected(null, 3, 2, true, null);

        ReaderPersistance restored = pauseAndResume(doc);

        assertEquals(0, restored.getArticleIndex());
        assertEquals(0, restored.getPageIndex());
    }

    @Test
    public void aSaveFileCutShortByAnInterruptedWriteStartsAfresh() throws Exception {
        File doc = _tmp.newFolder("doc");
        Files.write(new File(doc, ".readerpersistence").toPath(), "{\"position\":{\"articleIndex\":\"3\"".getBytes(StandardCharsets.UTF_8));

        ReaderPersistance restored = pauseAndResume(doc);

        assertEquals(0, restored.getArticleIndex());
    }
}
