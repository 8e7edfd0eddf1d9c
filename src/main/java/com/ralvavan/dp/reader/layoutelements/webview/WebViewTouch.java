package com.ralvavan.dp.reader.layoutelements.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Web view of the reader's web elements. Touches reach the page only while gestures are enabled
 * and the element's event well allows them; otherwise they fall through to the reader's event
 * well (page turns, click actions). With double tap disabled, the second tap of a double tap
 * never reaches the page, so it cannot zoom on it.
 * <p>
 * Layout attribute (no namespace): {@code doubleTapEnable="false"} starts with double tap
 * disabled (layout {@code afdpreaderengine_webviewwithoutdoubletap}).
 */
public class WebViewTouch extends WebView {

    public static final String ATTR_DOUBLE_TAP_ENABLE = "doubleTapEnable";

    private boolean _doubleTapEnable = true;

    private boolean _gestureEnable = true;

    private LEWebViewEventWellListener _eventWellRef;

    private GestureDetector _doubleTapDetector;

    /** The touch in progress belongs to the page */
    private boolean _isTouchFollowed;

    /** The touch in progress is the second tap of a double tap, kept from the page */
    private boolean _isInDoubleTap;

    public WebViewTouch(Context context) {
        super(context);
        init();
    }

    public WebViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            String doubleTap = attrs.getAttributeValue(null, ATTR_DOUBLE_TAP_ENABLE);
            if (doubleTap != null) {
                // Any value other than "false" (case ignored, spaces trimmed) keeps double tap
                // enabled.
                _doubleTapEnable = !"false".equalsIgnoreCase(doubleTap.trim());
            }
        }
        init();
    }

    private void init() {
        _doubleTapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With double tap enabled the detector only watches, and the event still reaches
                // the page.
                if (!_doubleTapEnable) {
                    _isInDoubleTap = true;
                }
                return !_doubleTapEnable;
            }
        });
    }

    public void setDoubleTapEnable(boolean doubleTapEnable) {
        _doubleTapEnable = doubleTapEnable;
    }

    public boolean isDoubleTapEnable() {
        return _doubleTapEnable;
    }

    public void setGestureEnable(boolean gestureEnable) {
        _gestureEnable = gestureEnable;
    }

    public boolean isGestureEnable() {
        return _gestureEnable;
    }

    public void setLayoutElementEventWellRef(LEWebViewEventWellListener eventWell) {
        _eventWellRef = eventWell;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Decided once at the down event; changes to the gesture or well state do not affect a
            // touch already in progress.
            _isTouchFollowed = _gestureEnable && (_eventWellRef == null || _eventWellRef.isWebViewTouchAllowed());
            // Reset before the detector runs, which sets it again on the down of a second tap.
            _isInDoubleTap = false;
        }
        // The whole touch, moves and up included, then goes to the parents.
        if (!_isTouchFollowed) {
            // Not taken: the parents (the reader's event well) get the touch.
            return false;
        }

        // The detector sees every event of a followed touch, so it can spot the second tap.
        _doubleTapDetector.onTouchEvent(event);
        boolean result;
        if (_isInDoubleTap) {
            // The second tap is swallowed whole.
            result = true;
        } else {
            result = super.onTouchEvent(event);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Reset at the end so the next touch reaches the page again.
            _isInDoubleTap = false;
        }
        return result;
    }
}
