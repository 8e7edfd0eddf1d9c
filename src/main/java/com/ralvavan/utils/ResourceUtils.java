package com.ralvavan.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * Access to files shipped on the Java class path (next to the classes) and to raw resources.
 */
public class ResourceUtils {

    /**
     * Opens a class-path resource ("com/x/y/file.png"), looked up through the anchor's class loader
     * then the context's. Returns null when it doesn't exist.
     */
    public static InputStream getInputStream(Context context, Class<?> anchor, String path) {
        // ClassLoader lookups take names without a leading slash.
        String name = path.startsWith("/") ? path.substring(1) : path;
        InputStream in = null;
        // getClassLoader can be null for bootstrap classes, hence the checks.
        if (anchor != null && anchor.getClassLoader() != null) {
            in = anchor.getClassLoader().getResourceAsStream(name);
        }
        if (in == null && context != null && context.getClassLoader() != null) {
            in = context.getClassLoader().getResourceAsStream(name);
        }
        return in;
    }

    /**
     * Decodes a class-path image; null when missing or not an image.
     */
    public static Bitmap getBitmap(Context context, Class<?> anchor, String path) {
        InputStream in = getInputStream(context, anchor, path);
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            // Closed even when decoding throws. decodeStream gives null for data that is not an
            // image.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Drawable of a class-path image.
     *
     * @param density density (dpi) the image was drawn for, so it is scaled to the screen; 0 keeps
     *                its pixel size.
     */
    public static Drawable getDrawable(Context context, Class<?> anchor, String path, int density) {
        Bitmap bitmap = getBitmap(context, anchor, path);
        if (bitmap == null) {
            return null;
        }
        // Marking the bitmap with the screen density makes BitmapDrawable skip scaling. A given
        // density makes it scale by screen/density.
        if (density > 0) {
            bitmap.setDensity(density);
        } else {
            bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Reads a raw resource as UTF-8 text.
     */
    public static String loadRawResourceString(Resources res, int rawResId) throws IOException {
        InputStream in = res.openRawResource(rawResId);
        try {
            // The whole resource is read into memory. The stream is closed even when reading
            // fails.
            return new String(IOUtils.toByteArray(in), "UTF-8");
        } finally {
            in.close();
        }
    }
}
