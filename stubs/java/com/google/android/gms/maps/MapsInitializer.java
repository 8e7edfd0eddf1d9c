/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.MapsInitializer), which no
 * public repository serves. It checks that (stand-in) Play services are there.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    private static boolean _initialized;

    private MapsInitializer() {
    }

    public static void initialize(Context context) throws GooglePlayServicesNotAvailableException {
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (result != ConnectionResult.SUCCESS) {
            throw new GooglePlayServicesNotAvailableException(result);
        }
        _initialized = true;
    }

    /**
     * Package-private; the real MapsInitializer has no such method.
     */
    static boolean isInitialized() {
        return _initialized;
    }
}
