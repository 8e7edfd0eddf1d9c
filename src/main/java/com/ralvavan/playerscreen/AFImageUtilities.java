package com.ralvavan.playerscreen;

import android.graphics.Bitmap;

import com.ralvavan.utils.BitmapUtils;

/**
 * Static helpers only. Each call forwards to BitmapUtils.
 */
public class AFImageUtilities {

    /**
     * A copy of src, radius px larger, with a soft shadow of the given colour (see
     * BitmapUtils.addShadow). src is left untouched.
     */
    public static Bitmap addShadow(Bitmap src, int radius, int color) {
        return BitmapUtils.addShadow(src, radius, color);
    }
}
