package com.ralvavan.utils.crypto;

import android.util.Base64;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES helpers behind InputStreamFactory.
 *
 * Format of an encrypted document, with the base64-decoded document key and AES/ECB/PKCS5Padding:
 * - .xml, .proj files and trailer.key are encrypted whole;
 * - every other file is read by InputStreamFactory through decryptFile(path, 0, 528, key): its
 *   first 512 bytes (or the whole file when shorter) are encrypted, which PKCS5 padding turns
 *   into the 528-byte (33 blocks) head on disk, and the rest of the file stays plain;
 * - for the trailer's PDF entries, the block at offset details[0] of encrypted length details[2]
 *   is decrypted the same way, the bytes around it are plain.
 * ECB needs no IV, so a block can be decrypted alone wherever it sits in a file, and PKCS5
 * padding lets a whole file of any length be encrypted.
 */
public class AESUtils {

    /**
     * PKCS5 always adds 1 to 16 bytes, so every encrypted block is a multiple of 16 bytes: 512
     * plain bytes become 528.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    public static byte[] base64Decode(char[] data) {
        // Android's Base64.decode throws IllegalArgumentException on malformed input.
        return Base64.decode(new String(data), Base64.DEFAULT);
    }

    /**
     * Returns a new cipher initialised to decrypt with the key; InputStreamFactory asks it for the
     * decrypted size of an encrypted block.
     */
    public static Cipher getCipherOfKey(byte[] key) {
        return getCipher(Cipher.DECRYPT_MODE, key);
    }

    public static InputStream decryptFile(String path, byte[] key) {
        return decryptFile(new File(path), key);
    }

    public static InputStream decryptFile(File file, byte[] key) {
        try {
            // A missing or unreadable file gives null, not an exception, so callers must check.
            return decryptFile(new FileInputStream(file), key);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts the whole stream, lazily while it is read.
     */
    public static InputStream decryptFile(InputStream inputStream, byte[] key) {
        // The caller owns the returned stream; closing it closes the underlying one.
        return new CipherInputStream(inputStream, getCipher(Cipher.DECRYPT_MODE, key));
    }

    public static InputStream decryptFile(String path, int offset, int length, byte[] key) {
        return decryptFile(new File(path), offset, length, key);
    }

    /**
     * Returns the file with only the encrypted block [offset, offset + length) decrypted: the
     * bytes before and after the block pass through unchanged. Null when the file cannot be read
     * or the block does not decrypt with the key.
     */
    public static InputStream decryptFile(File file, int offset, int length, byte[] key) {
        try {
            long size = file.length();
            // Clamping keeps the block inside the file: for a 300-byte file, offset 0 and length
            // 528 read 300 bytes. An offset past the end gives an empty block.
            long start = Math.min(offset, size);
            // The int cast cannot overflow, because count is at most length.
            int count = (int) Math.min(length, size - start);
            byte[] block = new byte[count];
            RandomAccessFile raf = new RandomAccessFile(file, "r");
            try {
                raf.seek(start);
                raf.readFully(block);
            } finally {
                raf.close();
            }
            // An empty block yields no bytes and no cipher call. A wrong key or damaged block
            // fails the padding check with a GeneralSecurityException, and null is returned.
            byte[] plain = count > 0 ? getCipher(Cipher.DECRYPT_MODE, key).doFinal(block) : new byte[0];

            // The plain bytes before the block, from a second handle on the file.
            InputStream head = new BoundedInputStream(new FileInputStream(file), start);
            InputStream tail = new FileInputStream(file);
            // commons-io skipFully throws EOFException when fewer bytes remain, for example if the
            // file shrank after its length was read.
            IOUtils.skipFully(tail, start + count);
            // The parts run in file order: plain head, decrypted block, plain tail.
            // SequenceInputStream closes each part when it is exhausted, and the rest on close.
            return new SequenceInputStream(Collections.enumeration(Arrays.asList(head, new ByteArrayInputStream(plain), tail)));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * A new Cipher per call, since a Cipher keeps state and is not thread safe.
     */
    private static Cipher getCipher(int mode, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(toAESKey(key), "AES"));
            return cipher;
        } catch (GeneralSecurityException e) {
            // AES/ECB/PKCS5Padding is always available and toAESKey gives a valid key length.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Keys of 16, 24 or 32 bytes are used as they are; any other key is copied into a zeroed
     * 32-byte key (cut when longer), as ConnectionHelper does for its own AES key.
     */
    private static byte[] toAESKey(byte[] key) {
        // A valid length returns the caller's own array, not a copy. A 20-byte key becomes 32
        // bytes whose last 12 are zero.
        if (key.length == 16 || key.length == 24 || key.length == 32) {
            return key;
        }
        return Arrays.copyOf(key, 32);
    }
}
