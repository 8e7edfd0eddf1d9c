/*
 * Computes the MD5 digest of a byte array and writes it as lowercase hexadecimal, two characters
 * per byte.
 */
package com.ralvavan.utils.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * @return the lowercase hex MD5 digest of the data (32 characters).
     */
    public static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            char[] hex = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The high four bits come first, and the mask undoes sign extension, so the byte
                // 0xA5 (-91) gives 'a' then '5'.
                hex[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
                hex[i * 2 + 1] = HEX[digest[i] & 0x0f];
            }
            return new String(hex);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
