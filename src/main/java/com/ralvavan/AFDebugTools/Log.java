package com.ralvavan.AFDebugTools;

/**
 * Logger used in place of {@link android.util.Log}; forwards to it.
 */
public class Log {

    /**
     * Only the warning level exists; tag and message pass unchanged.
     */
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }
}
