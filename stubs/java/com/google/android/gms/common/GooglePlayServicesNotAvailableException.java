/*
 * STAND-IN for Google Play services
 * (com.google.android.gms.common.GooglePlayServicesNotAvailableException), which no public
 * repository serves.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services not available: " + errorCode);
        this.errorCode = errorCode;
    }
}
