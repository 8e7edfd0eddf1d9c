package com.ralvavan.dp.reader.layoutelements.map;

import android.os.Bundle;

import com.amazon.geo.maps.MapActivity;

/**
 * Shows a {@link LEMap} with the Amazon map on the whole screen (the Amazon map view needs a
 * MapActivity). Started by LEMap with request code 6000 and the extra "ExtraDescription"; returns
 * RESULT_OK with "ExtraDescription" and "ExtraCameraPosition" as {@link LEMapFullScreenActivity}.
 */
public class LEMapFullScreenAmazonActivity extends MapActivity {

    /**
     * Created in onCreate before create() runs, so it is non-null in every later callback, even
     * after finish().
     */
    private LEMapFullScreenActivity.FullScreenMap _fullScreenMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _fullScreenMap = new LEMapFullScreenActivity.FullScreenMap(this);
        if (!_fullScreenMap.create(savedInstanceState)) {
            // A map that cannot be created ends the activity at once, with no result set here.
            finish();
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // No route is ever drawn on this map.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        _fullScreenMap.resume();
    }

    @Override
    protected void onPause() {
        // Paused and destroyed before super, while the activity is still fully valid.
        _fullScreenMap.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        _fullScreenMap.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        _fullScreenMap.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called: leaving goes through finishWithResult, so the
        // caller gets the description and the camera position back.
        _fullScreenMap.finishWithResult();
    }
}
