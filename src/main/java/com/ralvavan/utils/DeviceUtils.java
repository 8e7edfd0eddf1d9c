package com.ralvavan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.UUID;

public class DeviceUtils {

    public enum DeviceType {
        PHONE, TABLET
    }

    private static final String PREFS_NAME = "com.ralvavan.utils.DeviceUtils";
    private static final String PREF_OPEN_UDID = "openUDID";
    /** ANDROID_ID shared by many devices of a buggy Android 2.2 build. */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    /**
     * Size in pixels of the default display's app area.
     */
    @SuppressWarnings("deprecation")
    public static Point getDisplaySize(Context context) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm == null ? null : wm.getDefaultDisplay();
        // Falls back to resource metrics when no window manager or display is available.
        if (display != null) {
            display.getSize(size);
        } else {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            size.set(metrics.widthPixels, metrics.heightPixels);
        }
        return size;
    }

    /**
     * TABLET when the smallest screen side is at least 600 dp.
     */
    public static DeviceType getDeviceType(Context context) {
        int smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;
        // For example, 360 dp reports a phone and 800 dp a tablet.
        return smallestWidthDp >= 600 ? DeviceType.TABLET : DeviceType.PHONE;
    }

    /**
     * Screen density in dpi.
     */
    public static int getDensity(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    /**
     * Device id, generated once (from ANDROID_ID, or random) and then kept in the preferences, so
     * it stays the same across launches.
     */
    public static synchronized String getOpenUDID(Context context) {
        // The application context makes every caller read the same preferences file.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String udid = prefs.getString(PREF_OPEN_UDID, null);
        if (udid == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing or empty ANDROID_ID, or the shared value, falls back to a random id.
            if (androidId != null && androidId.length() > 0 && !BROKEN_ANDROID_ID.equals(androidId)) {
                udid = androidId;
            } else {
                // 32 hex characters with no dashes.
                udid = UUID.randomUUID().toString().replace("-", "");
            }
            // commit() writes synchronously. Together with the synchronized method, two threads
            // cannot store different ids.
            prefs.edit().putString(PREF_OPEN_UDID, udid).commit();
        }
        return udid;
    }
}
