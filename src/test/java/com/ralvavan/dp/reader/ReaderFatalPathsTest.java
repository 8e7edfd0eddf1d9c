package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Base64;

import com.ralvavan.dp.reader.engine.ReaderView;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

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

    private static final byte[] KEY = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    /**
     * Adds a trailer.key naming doc.pdf to the plain folder and writes it encrypted with KEY as
     * AESUtils reads it (.xml files whole, other files their first 512 bytes), with openKey as the
     * document key of its .readerpersistence.
     */
    private File encrypted(File plain, byte[] openKey) throws Exception {
        ReaderFixture.write(plain, "trailer.key", "doc.pdf;0;512;528\n");
        File doc = _tmp.newFolder("encrypted");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        for (File file : plain.listFiles()) {
            byte[] data = Files.readAllBytes(file.toPath());
            int head = file.getName().endsWith(".xml") ? data.length : Math.min(512, data.length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(cipher.doFinal(data, 0, head));
            out.write(data, head, data.length - head);
            Files.write(new File(doc, file.getName()).toPath(), out.toByteArray());
        }
        return ReaderFixture.write(doc, ".readerpersistence", "{\"com.ralvavan.dp.reader.persistance.ReaderPersistance.metadata\":"
                + "{\"Key\":\"" + Base64.encodeToString(openKey, Base64.NO_WRAP) + "\"}}");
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
    public void anEncryptedDocumentOpensWithTheHashOfItsPlainContent() throws Exception {
        File plain = doc();
        File doc = encrypted(plain, KEY);
        ReaderPrivateActivity reader = ReaderFixture.open(ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(plain, "issue1"))).get();

        assertNull("refused", ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(ReaderFixture.find(reader, ReaderView.class));
    }

    @Test
    public void anEncryptedDocumentOpenedWithAWrongKeyIsRefused() throws Exception {
        File plain = doc();
        File doc = encrypted(plain, "fedcba9876543210fedcba9876543210".getBytes(StandardCharsets.US_ASCII));
        ReaderPrivateActivity reader = start(ReaderFixture.readerIntent(doc, "issue1", ReaderFixture.androidHash(plain, "issue1")));

        assertFatal(reader, ReaderActivity.RESULT_CODE_CANT_VALID_HASH, R.string.afdpreader_fatal_error_invalid_hash);
    }

    @Test
    public void theDownloadedMarkerIsLeftOutOfTheHash() throws Exception {
        File doc = doc();
        String hash = ReaderFixture.androidHash(doc, "issue1");
        // written by the download manager once every part is there, after a first opening
        ReaderFixture.write(doc, ".downloaded", "");
        ReaderPrivateActivity reader = ReaderFixture.open(ReaderFixture.readerIntent(doc, "issue1", hash)).get();

        assertNull("refused", ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(ReaderFixture.find(reader, ReaderView.class));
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
