/*
 * STAND-IN for Google Play services (com.google.android.gms.common.ConnectionResult), which no
 * public repository serves. Only the member the app uses exists.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
