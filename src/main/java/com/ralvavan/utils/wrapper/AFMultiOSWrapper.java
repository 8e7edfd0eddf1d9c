package com.ralvavan.utils.wrapper;

import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.view.View;

/**
 * Wrappers around calls whose form depends on the API level.
 */
public class AFMultiOSWrapper {

    /**
     * Memory class (MB) available with largeHeap.
     */
    public static int getLargerMemoryClass(ActivityManager am) {
        // In megabytes, as getMemoryClass.
        return am.getLargeMemoryClass();
    }

    @SuppressWarnings("deprecation")
    public static void setBitmapOptionQualityOverSpeed(BitmapFactory.Options options, boolean qualityOverSpeed) {
        // Only a hint to the decoder.
        options.inPreferQualityOverSpeed = qualityOverSpeed;
    }

    public static int getScreenOrientationLandscapeSensor() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public static int getScreenOrientationPortraitSensor() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Shows or hides the status bar while the view is shown.
     */
    @SuppressWarnings("deprecation")
    public static void setSystemUiStatusBarVisible(View view, boolean visible) {
        // A null view is ignored.
        if (view == null) {
            return;
        }
        // This replaces every system UI flag of the view, not only the status bar flag.
        // SYSTEM_UI_FLAG_VISIBLE is 0 and clears them all.
        view.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
    }
}
