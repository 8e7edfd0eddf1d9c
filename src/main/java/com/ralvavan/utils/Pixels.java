/*
 * Converts between dips and pixels using the display density.
 */
package com.ralvavan.utils;

import android.content.Context;

public class Pixels {

    public static int convertDipsToPixels(Context context, int dips) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds: 3 dips at density 1.5 give 5 pixels.
        return (int) (dips * density + 0.5f);
    }

    public static int convertPixelsToDips(Context context, int pixels) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (pixels / density + 0.5f);
    }
}
