/*
 * STAND-IN for the Google Maps Android API (com.google.android.gms.maps.model.CameraPosition),
 * which no public repository serves. Only target and zoom (no tilt, no bearing).
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;

    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        /**
         * Starts at 0,0; the real Builder throws when no target is set.
         */
        private LatLng _target = new LatLng(0, 0);

        private float _zoom;

        public Builder target(LatLng target) {
            _target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            _zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(_target, _zoom);
        }
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }
}
