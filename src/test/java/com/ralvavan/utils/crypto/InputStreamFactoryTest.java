/*
 * Builds document folders on disk in the layout InputStreamFactory reads, then checks that it
 * gives back the original bytes. The encrypted case writes four files: an encrypted trailer.key
 * naming one encrypted range of doc.pdf, an encrypted documentInfo.xml, a page image whose first
 * 512 bytes alone are encrypted, and a PDF with one encrypted block in the middle. The plain case
 * writes only documentInfo.xml, with no trailer.key. Each test gets its factory from the static
 * getInstance, and the static release runs after every test.
 */
package com.ralvavan.utils.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Reads a document folder that the test encrypted with its own key. */
@RunWith(RobolectricTestRunner.class)
public class InputStreamFactoryTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * These are 32 ASCII bytes, so the cipher below runs AES with a 256-bit key. The factory gets
     * the same key as Base64 with NO_WRAP, which adds no line breaks.
     */
    private final byte[] _key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII);

    private byte[] encrypt(byte[] plain) throws Exception {
        // ECB with PKCS5 padding encrypts each call on its own and pads up to the next multiple of
        // 16. A whole pad block is added when the length is already a multiple of 16, so 512 plain
        // bytes become 528 and 200 become 208.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(_key, "AES"));
        return cipher.doFinal(plain);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads the copy of a with zeros up to the total length, and arraycopy then
        // overwrites that tail with b.
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @After
    public void tearDown() {
        InputStreamFactory.release();
    }

    @Test
    public void readsEncryptedFilesBackAsPlainData() throws Exception {
        File doc = _tmp.newFolder("doc");
        byte[] xml = "<documentInfo><readers/></documentInfo>".getBytes(StandardCharsets.UTF_8);
        byte[] image = new byte[3000];
        for (int i = 0; i < image.length; i++) {
            // The cast wraps every 256 steps, so the bytes vary and a block read back at the wrong
            // offset would not compare equal.
            image[i] = (byte) (i * 7);
        }
        byte[] pdf = new byte[1000];
        Arrays.fill(pdf, (byte) 'p');
        // Bytes 100 to 299 of the PDF (200 bytes) encrypt to 208 bytes.
        byte[] pdfBlock = encrypt(Arrays.copyOfRange(pdf, 100, 300));
        // The trailer is a single line built from the offset 100, the plain length 200 and the
        // encrypted length 208, and the whole file is encrypted.
        Files.write(new File(doc, "trailer.key").toPath(), encrypt(("doc.pdf;100;200;" + pdfBlock.length + "\n").getBytes(StandardCharsets.UTF_8)));
        Files.write(new File(doc, "documentInfo.xml").toPath(), encrypt(xml));
        // images: the first 512 bytes are encrypted (528 on disk), the rest stays plain
        Files.write(new File(doc, "page.jpg").toPath(), concat(encrypt(Arrays.copyOf(image, 512)), Arrays.copyOfRange(image, 512, image.length)));
        // On disk doc.pdf holds 100 plain bytes, the 208-byte encrypted block and the last 700
        // plain bytes, 1008 bytes in all.
        Files.write(new File(doc, "doc.pdf").toPath(), concat(concat(Arrays.copyOf(pdf, 100), pdfBlock), Arrays.copyOfRange(pdf, 300, pdf.length)));

        InputStreamFactory factory = InputStreamFactory.getInstance(doc.getPath(), Base64.encodeToString(_key, Base64.NO_WRAP));

        assertTrue(factory.isZaveCrypted());
        assertArrayEquals(xml, IOUtils.toByteArray(factory.createInputStream(doc.getPath() + "/documentInfo.xml")));
        // This passes a File, where the call above passes a path string, so both ways of opening a
        // stream are exercised.
        assertArrayEquals(image, IOUtils.toByteArray(factory.createInputStream(new File(doc, "page.jpg"))));
        assertTrue(factory.getPdfOffsetCrypted(doc.getPath() + "/doc.pdf") == 100);
        byte[] block = factory.getPdfDecryptedData(doc.getPath() + "/doc.pdf");
        // Only the first 200 bytes are compared, so the returned block may be longer than the
        // plain range.
        assertArrayEquals(Arrays.copyOfRange(pdf, 100, 300), Arrays.copyOf(block, 200));
    }

    @Test
    public void readsPlainFilesWithoutTrailer() throws Exception {
        File doc = _tmp.newFolder("plain");
        byte[] xml = "<documentInfo/>".getBytes(StandardCharsets.UTF_8);
        // The file is written unencrypted and the folder gets no trailer.key.
        Files.write(new File(doc, "documentInfo.xml").toPath(), xml);

        InputStreamFactory factory = InputStreamFactory.getInstance(doc.getPath(), Base64.encodeToString(_key, Base64.NO_WRAP));

        assertTrue(!factory.isZaveCrypted());
        assertArrayEquals(xml, IOUtils.toByteArray(factory.createInputStream(doc.getPath() + "/documentInfo.xml")));
    }
}
