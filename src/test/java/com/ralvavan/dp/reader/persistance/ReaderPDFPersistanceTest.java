package com.ralvavan.dp.reader.persistance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * Reader settings and element state kept in the document's .readerpersistence, read back after the
 * reader is paused and resumed (ReaderView.onPause / onResume release and re-initialize them).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPDFPersistanceTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private final Context _context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LEPersistance.releaseInstance();
        Persistor.releaseInstance();
    }

    /** What ReaderView does on pause then resume. */
    private void pauseAndResume(File doc) {
        LEPersistance.releaseInstance();
        Persistor.releaseInstance();
        Persistor.getInstance(_context).initialize(doc.getAbsolutePath());
    }

    @Test
    public void settingsAndElementStateSurviveANewInstance() throws Exception {
        File doc = _tmp.newFolder("doc");
        Persistor.getInstance(_context).initialize(doc.getAbsolutePath());
        ReaderSettings settings = new ReaderSettings();
        settings.setSnapActivated(true);
        settings.setPageDisplay(Constants.PageDisplay.PageDisplayFit);
        settings.setGuidedNavigationActivated(true);
        settings.setReadInversed(true);
        settings.setFitInBestLayout(true);
        settings.setSubLayoutScrollBarsEnable(false);
        ReaderPDFPersistance.getInstance(_context).save(settings);
        LEPersistance.getInstance(_context).addGroupIDEntry("g1", "hidden", true);
        LEPersistance.getInstance(_context).addGroupIDEntry("g1", "change_content_index", 3);

        pauseAndResume(doc);

        assertTrue(new File(doc, ".readerpersistence").exists());
        ReaderSettings restored = new ReaderSettings();
        restored.setSnapActivated(false);
        restored.setSubLayoutScrollBarsEnable(true);
        ReaderPDFPersistance.getInstance(_context).restore(restored);
        assertTrue(restored.isSnapActivated());
        assertEquals(Constants.PageDisplay.PageDisplayFit, restored.getPageDisplay());
        assertTrue(restored.isGuidedNavigationActivated());
        assertTrue(restored.isReadInversed());
        assertTrue(restored.isFitInBestLayout());
        assertFalse(restored.isSubLayoutScrollBarsEnable());
        LEPersistance elements = LEPersistance.getInstance(_context);
        assertTrue(elements.getGroupIDEntry(Arrays.asList("g0", "g1"), "hidden", false));
        assertEquals(3, elements.getGroupIDEntry(Arrays.asList("g1"), "change_content_index", 0));
    }
}
