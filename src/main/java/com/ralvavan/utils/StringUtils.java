package com.ralvavan.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * C-like strcpy: copies src into dst up to its first zero byte, at most max bytes (and no more
     * than dst holds). The rest of dst is left untouched.
     */
    public static void strcpy(byte[] dst, byte[] src, int max) {
        // No terminating zero is written. For example, src "ab" copied over "xyz" leaves "abz".
        int n = Math.min(max, Math.min(dst.length, src.length));
        for (int i = 0; i < n && src[i] != 0; i++) {
            dst[i] = src[i];
        }
    }
}
