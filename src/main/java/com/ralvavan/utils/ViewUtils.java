package com.ralvavan.utils;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ViewUtils {

    /**
     * Sets (or clears, with null) the background of the view.
     */
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        // View.setBackground needs API level 16 or later.
        view.setBackground(drawable);
    }
}
