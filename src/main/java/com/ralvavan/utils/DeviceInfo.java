/*
 * Keeps one process-wide instance holding a context and builds a fresh map of device and app
 * properties on each toDictionary call. Display size, device type, density and id come from
 * DeviceUtils.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Description of the device and application, added to the stats payloads.
 */
public class DeviceInfo {

    private static DeviceInfo _instance;

    private Context _context;

    private DeviceInfo(Context context) {
        // Prefers the application context so the instance doesn't keep a short-lived context
        // alive. The context passed to any later getInstance call is ignored.
        _context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (_instance == null) {
            _instance = new DeviceInfo(context);
        }
        return _instance;
    }

    /**
     * Values are read at each call (locale and screen size can change).
     */
    public Map<String, Object> toDictionary() {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        Point size = DeviceUtils.getDisplaySize(_context);
        dict.put("os", "Android");
        dict.put("osVersion", Build.VERSION.RELEASE);
        dict.put("model", Build.MODEL);
        dict.put("manufacturer", Build.MANUFACTURER);
        // DeviceUtils returns TABLET when the smallest side is at least 600 dp, so any value other
        // than PHONE maps to "tablet".
        dict.put("deviceType", DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet");
        dict.put("screenSize", size.x + "x" + size.y);
        dict.put("screenDensity", DeviceUtils.getDensity(_context));
        dict.put("language", Locale.getDefault().getLanguage());
        dict.put("uid", DeviceUtils.getOpenUDID(_context));
        dict.put("appId", _context.getPackageName());
        // When the package can't be found or has no versionName, the appVersion key is left out of
        // the map.
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            if (info.versionName != null) {
                dict.put("appVersion", info.versionName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no version to report
        }
        return dict;
    }
}
