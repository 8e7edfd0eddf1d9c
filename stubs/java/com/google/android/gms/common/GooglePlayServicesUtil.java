/*
 * STAND-IN for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil), which
 * no public repository serves. The stand-in maps are always there, so the check succeeds.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS in this stub; Google Play services checks the device and can report it
        // missing.
        return ConnectionResult.SUCCESS;
    }
}
