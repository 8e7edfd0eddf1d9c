package com.ralvavan.dp.reader;

import android.content.Context;
import android.graphics.Point;
import android.widget.LinearLayout;

import com.ralvavan.utils.DeviceUtils;

/**
 * First content view of the {@link ReaderActivity}, holding the loading view. Once it has a size,
 * the window is laid out in its final orientation: it then gives the screen size to the reader,
 * which starts the integrity check and the loading of the document.
 */
public class MainLayoutInitialization extends LinearLayout {

    protected ReaderActivity _readerActivity;
    /**
     * Set once, so later size changes don't send the size to the reader again.
     */
    private boolean _isScreenSizeSent;

    public MainLayoutInitialization(Context context, ReaderActivity readerActivity) {
        super(context);
        _readerActivity = readerActivity;
        _isScreenSizeSent = false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A layout pass can report a zero size, so nothing is sent until both sides are positive.
        if (!_isScreenSizeSent && w > 0 && h > 0) {
            _isScreenSizeSent = true;
            // The reader wants the screen size given by the OS; the view's own size stands in
            // when the display answers nothing.
            Point size = DeviceUtils.getDisplaySize(_readerActivity);
            // Both display sides must be positive, or the view's size is used for both. For
            // example, 0x1920 falls back to w x h.
            boolean known = size.x > 0 && size.y > 0;
            final int screenWidth = known ? size.x : w;
            final int screenHeight = known ? size.y : h;
            // Posted so that the check (and the content view it later replaces) runs after this
            // layout pass.
            post(new Runnable() {
                @Override
                public void run() {
                    _readerActivity.initializeScreenSize(screenWidth, screenHeight);
                }
            });
        }
    }
}
