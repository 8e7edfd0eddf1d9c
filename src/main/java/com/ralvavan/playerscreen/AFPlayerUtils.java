package com.ralvavan.playerscreen;

import android.os.Debug;
import android.util.Log;

import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class AFPlayerUtils {

    private static final String TAG = "AFPlayerUtils";

    /**
     * Reads the bytes of a page image. When DRM is on, the file is read through the document's
     * InputStreamFactory, which decrypts it when the document is crypted (trailer.key and a key).
     * Returns null when the file cannot be read.
     */
    public static byte[] loadImage(String path, String userID, boolean isDRMActivated) {
        InputStream in = null;
        try {
            if (isDRMActivated) {
                in = InputStreamFactory.getInstance().createImageInputStream(path);
            } else {
                in = new FileInputStream(path);
            }
            // A null from the factory is reported like an unreadable file. FileInputStream itself
            // never returns null.
            if (in == null) {
                Log.e(TAG, "Cannot open " + path + " for " + userID);
                return null;
            }
            // Reads the whole file into memory, so a large image needs as much heap.
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + path + ": " + e.getMessage());
            return null;
        } finally {
            // closeQuietly accepts null and ignores close errors, so bytes already read are still
            // returned.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Logs the Java and native heap use, tagged with the class name.
     */
    public static void logHeap(Class<?> clazz) {
        Runtime runtime = Runtime.getRuntime();
        // Used Java heap is total minus free. All figures are in KB, for example 50331648 bytes
        // gives 49152 KB.
        long usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024;
        long maxKb = runtime.maxMemory() / 1024;
        long nativeKb = Debug.getNativeHeapAllocatedSize() / 1024;
        Log.d(TAG, clazz.getSimpleName() + " heap: " + usedKb + " KB used of " + maxKb + " KB, native " + nativeKb + " KB");
    }
}
