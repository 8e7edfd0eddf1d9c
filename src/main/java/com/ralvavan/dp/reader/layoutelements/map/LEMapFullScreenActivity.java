package com.ralvavan.dp.reader.layoutelements.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;

/**
 * Shows a {@link LEMap} (Google map) on the whole screen. Started by LEMap with request code
 * 6000 and the extras "ExtraDescription" (LEMapDescription) and "ExtraCameraPosition"
 * (MapCameraPosition, where the inline map was). The quit button and the back key return
 * RESULT_OK with the description and the camera at that moment, under the same keys.
 */
public class LEMapFullScreenActivity extends Activity {

    public static final String EXTRA_DESCRIPTION = "ExtraDescription";
    public static final String EXTRA_CAMERA_POSITION = "ExtraCameraPosition";

    private FullScreenMap _fullScreenMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _fullScreenMap = new FullScreenMap(this);
        // finish() in onCreate skips onStart and onResume and goes to onDestroy; destroy() copes
        // with the map never being built.
        if (!_fullScreenMap.create(savedInstanceState)) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        _fullScreenMap.resume();
    }

    @Override
    protected void onPause() {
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
        // Replaces the default finish so the back key returns the same result as the quit button.
        _fullScreenMap.finishWithResult();
    }

    /**
     * The full-screen map shared by this activity and {@link LEMapFullScreenAmazonActivity}.
     */
    static class FullScreenMap {

        private final Activity _activity;

        private LEMap _leMap;

        private LEMapDescription _description;

        /** The camera given by the caller or saved before a re-creation */
        private MapCameraPosition _cameraPosition;

        FullScreenMap(Activity activity) {
            _activity = activity;
        }

        /**
         * Builds and starts the map from the intent's extras.
         *
         * @return false when the intent has no description
         */
        boolean create(Bundle savedInstanceState) {
            Bundle extras = _activity.getIntent().getExtras();
            if (extras != null) {
                _description = (LEMapDescription) extras.getSerializable(EXTRA_DESCRIPTION);
                _cameraPosition = (MapCameraPosition) extras.getSerializable(EXTRA_CAMERA_POSITION);
            }
            // Either the intent has no extras or it has no description, so there is nothing to
            // show.
            if (_description == null) {
                return false;
            }
            // A camera saved before re-creation wins over the one the caller sent.
            if (savedInstanceState != null && savedInstanceState.getSerializable(EXTRA_CAMERA_POSITION) != null) {
                _cameraPosition = (MapCameraPosition) savedInstanceState.getSerializable(EXTRA_CAMERA_POSITION);
            }

            _leMap = new LEMap(_activity);
            _leMap.setFullScreenEnable(true);
            _leMap.setBundle(savedInstanceState);
            _leMap.setLayoutElementDescription(_description);
            _leMap.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            FrameLayout root = new FrameLayout(_activity);
            root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            root.addView(_leMap);
            _activity.setContentView(root);

            // Full screen builds the map on the main thread (LEMap creates it in onPreload).
            _leMap.onPreload();
            _leMap.onLoad();
            _leMap.onStart();

            // Applied only after onStart, once a map view can exist; without an SDK the camera is
            // just kept.
            if (_cameraPosition != null && hasMap()) {
                _leMap.updateMap(_cameraPosition);
            }

            _leMap.getQuitFullScreenButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithResult();
                }
            });
            return true;
        }

        /**
         * _leMap is null when create failed or after destroy, hence the checks here and in pause.
         */
        void resume() {
            if (_leMap != null) {
                _leMap.onActivityResume();
            }
        }

        void pause() {
            if (_leMap != null) {
                _leMap.onActivityPause();
            }
        }

        void saveState(Bundle outState) {
            // Without a map this is the received camera, so it survives another re-creation.
            MapCameraPosition camera = currentCameraPosition();
            if (camera != null) {
                outState.putSerializable(EXTRA_CAMERA_POSITION, camera);
            }
        }

        void destroy() {
            if (_leMap != null) {
                _leMap.onUnload();
                _leMap.onDestroy();
                // Cleared so that hasMap() turns false and later calls do nothing.
                _leMap = null;
            }
        }

        /**
         * Returns the description and the current camera (RESULT_OK), or RESULT_CANCELED when no
         * camera is known, and closes.
         */
        void finishWithResult() {
            MapCameraPosition camera = currentCameraPosition();
            if (_description != null && camera != null) {
                Intent data = new Intent();
                data.putExtra(EXTRA_DESCRIPTION, _description);
                data.putExtra(EXTRA_CAMERA_POSITION, camera);
                _activity.setResult(Activity.RESULT_OK, data);
            } else {
                _activity.setResult(Activity.RESULT_CANCELED);
            }
            _activity.finish();
            // Called right after finish(): no enter animation for the page below, and a fade-out
            // for the map.
            _activity.overridePendingTransition(0, android.R.anim.fade_out);
        }

        /** In full screen LEMap has a map view whenever one of the SDKs is there. */
        private boolean hasMap() {
            return _leMap != null && (_leMap.isGooglePlayServiceAvailable() || _leMap.isAmazonMapsAvailable());
        }

        private MapCameraPosition currentCameraPosition() {
            // The live camera when a map exists, otherwise the one last received or restored.
            return hasMap() ? _leMap.getCameraPosition() : _cameraPosition;
        }
    }
}
