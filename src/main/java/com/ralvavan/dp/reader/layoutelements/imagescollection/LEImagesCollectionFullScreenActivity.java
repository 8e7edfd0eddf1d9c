/*
 * Shows an image collection in full screen, starting from the index passed in the intent, or from
 * the index saved before the activity was re-created. The collection sits inside an event well
 * with a black background and a close button. Loading and starting wait until the first layout
 * gives the view a real width. On leaving, the index reached is returned with the description, and
 * the collection is then paused, unloaded and destroyed.
 */
package com.ralvavan.dp.reader.layoutelements.imagescollection;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.utils.Pixels;

/**
 * Shows an image collection in full screen (its full-screen options), from the index it had in
 * the page. It ends with RESULT_OK and the extras "ExtraDescription" and "ExtraDiaporamaIndex"
 * (the index reached), which ReaderView turns into a change of content index of the page's
 * collection.
 */
public class LEImagesCollectionFullScreenActivity extends Activity {

    private LEImageCollectionDescription _description;
    private LEImagesCollection _collection;
    private EventWellLayout _eventWell;
    /**
     * Set once the collection has started, because the global layout listener runs on every layout
     * pass.
     */
    private boolean _isStarted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        _description = (LEImageCollectionDescription) intent.getSerializableExtra(LEImagesCollection.EXTRA_DESCRIPTION);
        int index = intent.getIntExtra(LEImagesCollection.EXTRA_INDEX, 0);
        // A saved index overrides the intent's, so re-creation keeps the position: intent 0 and
        // saved 3 gives 3.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(LEImagesCollection.EXTRA_INDEX, index);
        }
        // Here _collection is still null, so finish() sets no result (the caller gets
        // RESULT_CANCELED) and onDestroy skips the teardown.
        if (_description == null) {
            finish();
            return;
        }

        // Touches the collection's views leave go to this well, which hands them to the collection.
        _eventWell = new EventWellLayout(this);
        _eventWell.setBackgroundColor(Color.BLACK);

        _collection = new LEImagesCollection(this);
        _collection.setFullScreenMode(true);
        _collection.setLayoutElementDescription(_description);
        // Only the index is set here; preloading and starting wait for the layout below.
        _collection.changeContentIndex(index);
        _collection.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _collection.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The bounds are the view's own once laid out.
                Constants.Rect bounds = _collection.getBounds();
                // Resetting the bounds on every pass keeps them matching the view's current size,
                // for example after a rotation.
                bounds.origin.x = 0;
                bounds.origin.y = 0;
                bounds.size.width = _collection.getWidth();
                bounds.size.height = _collection.getHeight();
                // An early layout pass can report a width of zero, so starting waits for a
                // positive width.
                if (!_isStarted && _collection.getWidth() > 0) {
                    _isStarted = true;
                    _collection.preload();
                    _collection.onLoad();
                    _collection.start();
                }
            }
        });
        // Registering the collection's listener lets the well pass it the touches the views do not
        // take.
        _eventWell.addView(_collection);
        _eventWell.addViewToReceiveEvents(_collection.getEventWellListener());

        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.afdpreadermodel_button_close);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int size = Pixels.convertDipsToPixels(this, 48);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT);
        // Added after the collection, so the FrameLayout draws the 48 dp button above it in the
        // top right corner.
        _eventWell.addView(close, closeParams);

        setContentView(_eventWell);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_collection != null) {
            // onCreate reads this back under the same key.
            outState.putInt(LEImagesCollection.EXTRA_INDEX, _collection.getContentIndex());
        }
    }

    /**
     * Leaves with the index reached.
     */
    @Override
    public void finish() {
        // Both the close button and the system's finishing pass through here, so the result always
        // carries the index reached.
        if (_collection != null) {
            Intent data = new Intent();
            data.putExtra(LEImagesCollection.EXTRA_DESCRIPTION, _description);
            data.putExtra(LEImagesCollection.EXTRA_INDEX, _collection.getContentIndex());
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (_collection != null) {
            // The listener is removed before the collection is torn down so the well no longer
            // sends it touches.
            _eventWell.removeViewToReceiveEvents(_collection.getEventWellListener());
            _collection.pause();
            _collection.unload();
            _collection.destroy();
        }
        super.onDestroy();
    }
}
