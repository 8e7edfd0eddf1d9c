/*
 * STAND-IN for the Amazon Maps API v1 (com.amazon.geo.maps.MapActivity), which no public
 * repository serves. Minimal: the base activity of screens showing an Amazon MapView.
 */
package com.amazon.geo.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
