package com.ralvavan.utils.crypto;

import java.nio.charset.StandardCharsets;

public class MD5 {

    /**
     * @return the lowercase hex MD5 of the UTF-8 bytes of the text.
     */
    public static String getHashString(String text) {
        // UTF-8 is fixed so the hash never depends on the platform charset.
        return CryptoUtils.md5(text.getBytes(StandardCharsets.UTF_8));
    }
}
