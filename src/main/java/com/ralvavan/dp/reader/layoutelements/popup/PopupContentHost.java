package com.ralvavan.dp.reader.layoutelements.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.video.LEVideoFullScreenActivity;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;

/**
 * The element shown by a popup, with its own {@link EventWellLayout} (a popup is outside the
 * reader view's one), and its life cycle: preload on a worker thread, then load and start on the
 * main thread; pause, unload and destroy on release.
 */
class PopupContentHost {

    private static final String LOG_TAG = "PopupContentHost";

    private final EventWellLayout _eventWell;
    private final LayoutElement<?> _element;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private volatile boolean _isReleased;
    private boolean _isLoaded;
    /**
     * True while the worker preloads the element; guarded by this host. A release meanwhile leaves
     * the destroy to the worker, once its preload is over.
     */
    private boolean _isPreloading;

    PopupContentHost(Context context, LayoutElementDescription description) {
        _eventWell = new EventWellLayout(context);
        _element = LayoutElementFactory.getLayoutElement(description, context);
        if (_element == null) {
            Log.w(LOG_TAG, "No element for the popup content " + description);
        }
    }

    /**
     * @return the view to add to the popup (the element inside its event well)
     */
    View getView() {
        return _eventWell;
    }

    /**
     * @return the element, null when the description has none
     */
    LayoutElement<?> getElement() {
        return _element;
    }

    /**
     * Sizes the element (pixels); the view returned by {@link #getView()} is to be given the same
     * size by the caller.
     */
    void setSize(int width, int height) {
        if (_element != null) {
            _element.setBounds(new Constants.Rect(0, 0, width, height));
        }
    }

    /**
     * Adds the element to the view and starts it.
     */
    void start() {
        if (_element == null || _isReleased) {
            return;
        }
        if (_element.getParent() == null) {
            if (_element.getLayoutParams() == null) {
                _element.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            _eventWell.addView(_element);
            _eventWell.addViewToReceiveEvents(_element.getEventWellListener());
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (PopupContentHost.this) {
                    if (_isReleased) {
                        return;
                    }
                    _isPreloading = true;
                }
                _element.preload();
                synchronized (PopupContentHost.this) {
                    _isPreloading = false;
                    // Posted under the lock: a release before it leaves the destroy to this
                    // runnable, a release after it removes the runnable and destroys the element.
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (_isReleased) {
                                _element.destroy();
                            } else {
                                _element.load();
                                _element.start();
                                _isLoaded = true;
                            }
                        }
                    });
                }
            }
        }, "PopupContentLoader").start();
    }

    /**
     * Brings back the state of the element's own full-screen activity (video, image collection):
     * to call from the popup activity's onActivityResult.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_element == null || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (requestCode == LEVideo.REQUEST_FULL_SCREEN && _element instanceof LEVideo) {
            AveActionMediaGoTo goTo = new AveActionMediaGoTo();
            goTo.setTargetPosition(data.getIntExtra(LEVideoFullScreenActivity.RESULT_POSITION, 0));
            goTo.setPlaying(data.getBooleanExtra(LEVideoFullScreenActivity.RESULT_IS_PLAYING, false));
            ((LEVideo) _element).goToMedia(goTo);
        } else if (requestCode == LEImagesCollection.REQUEST_FULL_SCREEN && _element instanceof LEImagesCollection) {
            _element.changeContentIndex(data.getIntExtra(LEImagesCollection.EXTRA_INDEX, 0));
        }
    }

    void onActivityPause() {
        if (_element != null && _isLoaded) {
            _element.onActivityPause();
        }
    }

    void onActivityResume() {
        if (_element != null && _isLoaded) {
            _element.onActivityResume();
        }
    }

    /**
     * Stops and destroys the element, or leaves the destroy to the worker while it preloads. Main
     * thread.
     */
    void release() {
        boolean isPreloading;
        synchronized (this) {
            if (_isReleased) {
                return;
            }
            _isReleased = true;
            isPreloading = _isPreloading;
            _handler.removeCallbacksAndMessages(null);
        }
        if (_element == null) {
            return;
        }
        _eventWell.removeViewToReceiveEvents(_element.getEventWellListener());
        if (_isLoaded) {
            _element.pause();
            _element.unload();
        }
        _eventWell.removeView(_element);
        if (!isPreloading) {
            _element.destroy();
        }
    }

    /**
     * Size of the content: its frame (page units) times the scale, or, without frame, 80% of the
     * room. Made to fit the room, keeping its ratio; with upscale it is also enlarged to fill it.
     */
    static int[] computeSize(LayoutElementDescription description, double scale, int maxWidth, int maxHeight, boolean upscale) {
        double width = 0;
        double height = 0;
        Constants.Rect frame = description.getFrame();
        if (frame != null && frame.size.width > 0 && frame.size.height > 0) {
            width = frame.size.width * scale;
            height = frame.size.height * scale;
        }
        if (width <= 0 || height <= 0) {
            width = maxWidth * 0.8;
            height = maxHeight * 0.8;
        }
        double ratio = Math.min(maxWidth / width, maxHeight / height);
        if (ratio < 1 || upscale) {
            width *= ratio;
            height *= ratio;
        }
        return new int[] { Math.max(1, (int) Math.round(width)), Math.max(1, (int) Math.round(height)) };
    }
}
