package com.ralvavan.dp.reader.layoutelements.popup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.ralvavan.dp.reader.engine.R;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.Pixels;

/**
 * What the popup activities share: a title-less full-screen window, the element's
 * {@link PopupContentHost} told of the activity's life, and a close button.
 */
abstract class PopupHostActivity extends Activity {

    /**
     * Set by the subclass in onCreate; it stays null when the content extra is missing, so every
     * forward checks it.
     */
    protected PopupContentHost _host;

    /**
     * Sets up the window (call in onCreate after super).
     *
     * @return the description in the given extra; null when missing (the activity is then
     *         finishing).
     */
    protected LayoutElementDescription setUpWindow(String contentExtra) {
        // Window features must be requested before any content is set, hence the call order in
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        LayoutElementDescription content = (LayoutElementDescription) getIntent().getSerializableExtra(contentExtra);
        if (content == null) {
            // finish does not stop onCreate: the caller must return on null.
            finish();
        }
        return content;
    }

    /**
     * Adds a button that finishes the activity in the top right corner of the parent.
     */
    protected void addCloseButton(FrameLayout parent, int sizeDips) {
        ImageButton close = new ImageButton(this);
        close.setImageResource(R.drawable.afdpreadermodel_button_close);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        int closeSize = Pixels.convertDipsToPixels(this, sizeDips);
        // Added after the content, so it is drawn above it in the top right corner.
        parent.addView(close, new FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP | Gravity.RIGHT));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_host != null) {
            // Results of the element's own full-screen activities, such as video position or image
            // index, go back to the element.
            _host.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_host != null) {
            _host.onActivityPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_host != null) {
            _host.onActivityResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The element is stopped and destroyed before the activity's own teardown.
        if (_host != null) {
            _host.release();
        }
        super.onDestroy();
    }
}
