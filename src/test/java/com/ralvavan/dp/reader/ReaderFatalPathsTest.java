package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/**
 * The reader's fatal paths (ReaderActivity.checkIntegrety, onHashChecked, onAVEDocumentParsed):
 * each broadcasts its result code on "<package>.intent.action.notification", then shows the error
 * dialog whose button closes the reader (or, for a document that can't be parsed, a toast).
 */
// NATIVE like the other reader tests: one sandbox, where the native libraries are loaded once
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderFatalPathsTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    private final Resources _res = RuntimeEnvironment.getApplication().getResources();

    @Before
    @After
    public void closeReaders() {
        ReaderFixture.closeAll();
    }

    private File doc(String documentXml) throws Exception {
        return ReaderFixture.write(_tmp.newFolder("doc"), "documentInfo.xml", ReaderFixture.pdfDocumentInfo(),
                "document.xml", documentXml, "doc.pdf", ReaderFixture.pdf("1 0 0"));
    }

    private File doc() throws Exception {
        return doc("<document><pages><spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\""
                + " width=\"768\" height=\"1024\"/></pages></document>");
    }

    /** Starts the reader and lets it run; returns it. */
    private ReaderPrivateActivity start(Intent intent) {
        ReaderPrivateActivity reader = Robolectric.buildActivity(ReaderPrivateActivity.class, intent).setup().get();
        ReaderFixture.run(1500);
        return reader;
    }

    private Intent notification() {
        String action = RuntimeEnvironment.getApplication().getPackageName() + ".intent.action.notification";
        Intent found = null;
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        assertNotNull("no reader notification broadcast", found);
        assertEquals("readerNotification", found.getStringExtra("notificationType"));
        return found;
    }

    /** The broadcast has the code and message, the dialog the message, and its button closes the reader. */
    private void assertFatal(ReaderPrivateActivity reader, int code, int message) {
        Intent broadcast = notification();
        assertEquals(code, broadcast.getIntExtra("notificationId", 0));
        assertEquals(_res.getString(message), broadcast.getStringExtra("notificationParameter"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error dialog", dialog);
        assertTrue(dialog.isShowing());
        assertEquals(_res.getString(message), shadowOf(dialog).getMessage().toString());
        assertEquals(_res.getString(R.string.afdpreaderengine_dialog_title_error), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ReaderFixture.run(100);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void aWrongHashIsRefused() throws Exception {
        File doc = doc();
        ReaderPrivateActivity reader = start(ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue2")));

        assertFatal(reader, ReaderActivity.RESULT_CODE_CANT_VALID_HASH, R.string.afdpreader_fatal_error_invalid_hash);
    }

    @Test
    public void aMissingIssueIdIsRefused() throws Exception {
        File doc = doc();
        Intent intent = ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue1"));
        intent.removeExtra(ReaderActivity.EXTRA_ISSUE_ID);

        assertFatal(start(intent), ReaderActivity.RESULT_CODE_ISSUEID_MISSING, R.string.afdpreader_fatal_error_missing_issue_id);
    }

    @Test
    public void aMissingFolderOrPathIsRefused() throws Exception {
        File doc = doc();
        Intent intent = ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue1"));
        intent.putExtra(ReaderActivity.EXTRA_DOCUMENT_PATH, new File(doc, "gone").getAbsolutePath());
        assertFatal(start(intent), ReaderActivity.RESULT_CODE_CANT_FIND_DOCUMENT, R.string.afdpreader_fatal_error_cant_find_document);

        intent.removeExtra(ReaderActivity.EXTRA_DOCUMENT_PATH);
        assertFatal(start(intent), ReaderActivity.RESULT_CODE_PATH_MISSING, R.string.afdpreader_fatal_error_missing_path);
    }

    @Test
    public void anUnparsableDocumentClosesTheReader() throws Exception {
        // cut off after a whole spread: the page read before the error must not open
        File doc = doc("<document><pages><spread pageId=\"p1\" id=\"p1\" name=\"1\" fileName=\"doc.pdf\" indexInPdf=\"0\""
                + " width=\"768\" height=\"1024\"/><spread pageId=\"p2\"");
        ReaderPrivateActivity reader = start(ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(doc, "issue1")));

        Intent broadcast = notification();
        assertEquals(ReaderActivity.RESULT_CODE_CANT_PARSE_DOCUMENT, broadcast.getIntExtra("notificationId", 0));
        assertEquals(_res.getString(R.string.afdpreaderengine_cant_read_file), broadcast.getStringExtra("notificationParameter"));
        assertEquals("Can't load document.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(reader.isFinishing());
    }
}
