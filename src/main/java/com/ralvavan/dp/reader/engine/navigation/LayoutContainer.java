/*
 * Displays one reader page or multi-page spread as a FrameLayout whose own position and size
 * (_bounds) scroll and zoom inside the parent's rectangle (_parentBounds). Page elements are built
 * and preloaded on a background Task, then handed one by one to the main thread, which adds them
 * as child views. computePadding turns the page size, the display mode and any best layout into a
 * fit scale, padding and a scroll limit. addMoveX, addMoveY and setScaleFactor change _bounds
 * against those limits, and updateBounds writes _bounds into the layout margins and tells each
 * element its visible rectangle. The expected lifecycle is updateModel, then preload, load and
 * start, then unload or destroy; _stateType, _preloaded and the _isLEAdded and _isStarted flags
 * let load and start arrive in either order. Preview bitmaps and a semi-transparent glass pan
 * overlay are loaded on a separate executor while the real content loads.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingMotionDescription;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.readingmotion.ReflowDetector;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchEvent3;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.MultipleThreadExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class used to displays the content of a page. It supports {@link LayoutElement}.
 */
public class LayoutContainer extends FrameLayout implements OnPagerScrollListener,
        SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {
    private static final String LOG_TAG = "LayoutContainer";

    /**
     * Overlay shown above the page elements while content loads. It holds a blurred thumbnail or a
     * preview at half opacity, and it fades out after a timeout or when the page status reports
     * enough loading progress. It keeps its own reference to the page model so its listeners can
     * unsubscribe from that page's status.
     */
    private class GlassPanView extends FrameLayout {

        protected ImageView _glassPanImageView;

        /**
         * Set by updateModel and read without a null check by showGlassPan, so updateModel must
         * run with a page before any showGlassPan call.
         */
        protected Page _pageModel;

        public GlassPanView(Context context) {
            super(context);

            // Built in the constructor so the image view exists before any showGlassPan or
            // cancelGlassPanAnim call reaches it.
            builUI();
        }

        protected void builUI() {
            LayoutParams layoutParamsMatch = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);

            _glassPanImageView = new ImageView(getContext());
            _glassPanImageView.setLayoutParams(layoutParamsMatch);
            // FIT_XY stretches the bitmap to fill the overlay in both directions, ignoring its
            // aspect ratio, so the blurred preview lines up with the page area edge to edge.
            _glassPanImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            addView(_glassPanImageView);
        }

        /**
         * Resets the overlay to a hidden, reusable state. It drops the pending timed fade-out,
         * cancels this overlay's running animator on API 14 and above, and puts alpha back to 1 on
         * API 11 and above, because a finished fade leaves the view at alpha 0 and the next show
         * would otherwise stay invisible. Clearing the bitmap releases the preview image.
         */
        @SuppressLint("NewApi")
        private void cancelGlassPanAnim() {
            _handler.removeCallbacks(_glassPanFadeOut);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    ViewPropertyAnimator animate = animate();
                    animate.cancel();
                }
                setAlpha(1.0f);
            }
            setVisibility(View.INVISIBLE);
            _glassPanImageView.setImageBitmap(null);
        }

        @SuppressLint("NewApi")
        public void showGlassPan(Bitmap backgroundImage, int timeOut) {
            _glassPanImageView.setImageBitmap(backgroundImage);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                _glassPanImageView.setAlpha(0.0f);
                ViewPropertyAnimator animate = _glassPanImageView.animate();
                animate.alpha(0.5f).setDuration(300);
            }
            setVisibility(View.VISIBLE);
            if (timeOut > 0 && _pageModel.getStatus().isResourcesAvailable()) {
                _handler.postDelayed(_glassPanFadeOut, timeOut);
            }
        }

        int _currentPageIndexInSpread = 0;

        /**
         * Used for magazine documents: every change of the loaded-element count updates the
         * fraction loaded. Multiplying by 1.0f forces float division, so 9 of 10 elements gives
         * 0.9 rather than integer 0. At 0.9, which is above the 0.8 threshold, the overlay fades;
         * at exactly 8 of 10 it stays. When the page has a preview, the first event is enough to
         * fade it.
         */
        PropertyChangeListener _changeGlassPanAlphaListenerNbEltLoaded = new PropertyChangeListener() {

            @SuppressLint("NewApi")
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                Page p = (Page) event.getSource();
                int nbElt = (Integer) event.getNewValue();
                float percent = (nbElt / (p.getLayoutElements().size() * 1.0f));
                if (percent > LEMARKER_VALIDATION_PERCENT_FOR_GLASPAN || p.hasPreview()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ViewPropertyAnimator animate = animate();
                        animate.alpha(0.0f).setDuration(500);
                    } else {
                        setVisibility(View.INVISIBLE);
                    }

                    // Both listeners are removed here so the fade runs once. The thumbnail
                    // background turns white, the same final state the timed fade-out gives
                    // magazine pages.
                    _pageModel.getStatus().removePropertyChangeListener(this);
                    _pageModel.getStatus().removePropertyChangeListener(_changeGlassPanAlphaListener);

                    _backGroundThumbView.setBackgroundColor(Color.WHITE);
                }
            }
        };

        /**
         * Used for documents other than magazines. It fades on any RESOURCESAVAILABLE event
         * without reading the new value, then unsubscribes so it runs once.
         */
        PropertyChangeListener _changeGlassPanAlphaListener = new PropertyChangeListener() {

            @SuppressLint("NewApi")
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ViewPropertyAnimator animate = animate();
                    animate.alpha(0.0f).setDuration(500);
                } else {
                    setVisibility(View.INVISIBLE);
                }

                _pageModel.getStatus().removePropertyChangeListener(this);
            }
        };

        /**
         * Picks the hiding trigger by document type: magazines hide on element-count progress and
         * other documents on resource availability. A null page only clears the reference and
         * registers nothing.
         */
        public void updateModel(Page p) {
            _pageModel = p;
            if (_pageModel != null) {
                if (_pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag) {
                    _pageModel.getStatus().addPropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(),
                            _changeGlassPanAlphaListenerNbEltLoaded);
                } else {
                    _pageModel.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(),
                            _changeGlassPanAlphaListener);
                }
            }
        }

        /**
         * Mirror of updateModel: it unregisters from the property chosen by the same document-type
         * test, so the listener removed matches the one registered. The overlay is hidden and its
         * bitmap dropped first.
         */
        public void destroy() {
            cancelGlassPanAnim();
            if (_pageModel != null && _changeGlassPanAlphaListenerNbEltLoaded != null) {
                if (_pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag) {
                    _pageModel.getStatus().removePropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(),
                            _changeGlassPanAlphaListenerNbEltLoaded);
                } else {
                    _pageModel.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(),
                            _changeGlassPanAlphaListener);
                }
            }
        }

        /**
         * Posted by showGlassPan after the settings timeout. On API 11 and above it only animates
         * alpha to 0, which leaves the view VISIBLE but transparent until cancelGlassPanAnim
         * restores it; older APIs hide it directly.
         */
        Runnable _glassPanFadeOut = new Runnable() {

            @SuppressLint("NewApi")
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ViewPropertyAnimator animate = animate();
                    animate.alpha(0.0f).setDuration(500);
                } else {
                    setVisibility(View.INVISIBLE);
                }
                if (_pageModel != null
                        && _pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag) {
                    _backGroundThumbView.setBackgroundColor(Color.WHITE);
                }
            }
        };

    }

    /**
     * Background loader for the page elements. doInBackground builds them from the page model and
     * sizes them, then blocks until the main thread has updated the bounds and sent the created
     * notification. It then preloads each element on the worker thread and passes it to
     * AddElementRunnable, which attaches it on the main thread. A main-thread pause holds the loop
     * between two elements.
     */
    public class LayoutContainerOnlyLoadThread extends Task<String, List<LayoutElement<?>>> {

        /**
         * Guarded by lock; notPaused is signalled by resume and by cancel so the waiting loader
         * thread wakes up and re-reads the flag.
         */
        boolean paused;

        final Lock lock = new ReentrantLock();
        final Condition notPaused = lock.newCondition();

        /**
         * True from the start of doInBackground until its end, including when an exception was
         * logged on the way.
         */
        private boolean _isRunning = true;

        public LayoutContainerOnlyLoadThread(String data) {
            super(data);
        }

        public boolean isRunning() {
            return _isRunning;
        }

        /**
         * Only calls from the main thread have an effect; calls from other threads are ignored.
         * Every call re-arms the automatic resume 500 ms later. Repeated calls during a page
         * transition therefore keep the loader paused until 500 ms after the last one, unless
         * resume comes first.
         */
        public void pause() {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                lock.lock();
                try {
                    paused = true;
                    _handler.removeCallbacks(resumeRunnable);
                    _handler.postDelayed(resumeRunnable, 500);
                } finally {
                    lock.unlock();
                }
            }
        }

        Runnable resumeRunnable = new Runnable() {

            @Override
            public void run() {
                resume();
            }
        };

        /**
         * Clears the flag under the lock before signalling, so a loader that wakes re-checks the
         * flag and finds it false. signal wakes one waiter, and in this class only the
         * doInBackground loop waits on notPaused.
         */
        public void resume() {
            lock.lock();
            try {
                paused = false;
                notPaused.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public List<LayoutElement<?>> doInBackground() {

            // Final so the main-thread runnable below can capture it. The same list is the result
            // passed on to postExecute.
            final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();
            _isRunning = true;
            // A failure while building or sizing the elements is logged and the method carries on
            // with whatever the list already holds. If the build itself throws, the list stays
            // empty and the loop below does nothing.
            try {
                layoutElements.clear();
                layoutElements.addAll(buildLayoutElement());
                for (LayoutElement<?> layoutElement : layoutElements) {
                    layoutElement.initBounds();
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());

                e.printStackTrace();
            }

            try {
                // postAndWait blocks this worker until the main thread has run updateBounds and
                // told listeners the elements exist. Layout changes therefore happen on the UI
                // thread and come before any preload work.
                SafeHandler.getInstance().postAndWait(new Runnable() {
                    @Override
                    public void run() {
                        updateBounds();
                        performFinishedLECreated(layoutElements);
                    }
                });

                // The synchronous-load counter goes back to 0 before preloading, so elements that
                // register themselves through incrLoadedSync during preload count up from a clean
                // value.
                initLELoadedSync();
                for (LayoutElement<?> le : layoutElements) {
                    // Cancellation is checked once per element. An element already preloading runs
                    // to the end, but elements after it are neither preloaded nor queued.
                    if (isCancelled())
                        break;

                    // Preload runs on the worker, then the element is queued and the shared
                    // runnable is posted. Each post drains everything queued so far, so posts that
                    // find the queue empty do nothing.
                    le.preload();
                    _addElement.addLayoutElement(le);
                    _handler.post(_addElement);

                    // The only pause point, between two elements. A pause requested while an
                    // element preloads takes effect after that element has been queued.
                    lock.lock();
                    try {
                        while (paused)
                            notPaused.await();
                    } finally {
                        lock.unlock();
                    }

                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "LayoutContainerOnlyLoadThread : " + e.toString());

                e.printStackTrace();
            }
            _isRunning = false;
            return layoutElements;
        }

        /**
         * Main-thread side of the hand-off. Each run reads the queue size once and takes exactly
         * that many items. Because this runnable is the only consumer, take never blocks even if
         * the worker adds more meanwhile. Elements that already have a parent view are skipped, so
         * an element is never added twice.
         */
        public class AddElementRunnable implements Runnable {

            LinkedBlockingQueue<LayoutElement<?>> _queue = new LinkedBlockingQueue<LayoutElement<?>>();

            @Override
            public void run() {

                // After cancellation nothing is attached. Elements still queued stay in the queue
                // and are not added to _layoutElements.
                boolean cancelled = isCancelled();

                try {

                    if (!cancelled) {
                        int queueSize = _queue.size();
                        for (int i = 0; i < queueSize; i++) {
                            LayoutElement<?> le = _queue.take();
                            if (le.getParent() == null) {
                                _layoutElements.add(le);
                                addView(le);

                                // All the view should be under the gesture layout in charge of the glass pan
                                if (_glassPanView != null) {
                                    // Every new child is added on top, so the glass pan is brought
                                    // back to the front after each add to keep it above all
                                    // elements.
                                    _glassPanView.bringToFront();
                                }

                                // Bounds are initialised again now that the element is attached to
                                // this container; the first call was made on the worker before it
                                // had a parent.
                                le.initBounds();
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            public void addLayoutElement(LayoutElement<?> l) {
                _queue.add(l);
            }
        }

        AddElementRunnable _addElement = new AddElementRunnable();

        /**
         * Besides cancelling the task, it removes pending add posts so no element is attached
         * after cancel. It also signals notPaused so a loader blocked on the pause wakes and
         * re-reads the paused flag.
         */
        @Override
        public synchronized void cancel() {
            super.cancel();
            _handler.removeCallbacks(_addElement);
            lock.lock();
            try {
                notPaused.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void postExecute(List<LayoutElement<?>> result) {
            updateBounds();
            performFinishedLELoading(_layoutElements);
            _preloaded = true;
            if (_postLoad != null)
                _postLoad.run();
        }

    }

    /**
     * {@link LayoutContainerOnlyLoadThread} reference.
     */
    private LayoutContainerOnlyLoadThread _layoutContainerLoadThread;

    /**
     * Class defining listener about loading a {@link LayoutContainer}.
     */
    public interface OnLoadingListener {

        /**
         * Called when the {@link LayoutContainer} has finished loading.
         *
         * @param layoutContainer
         *            the sender.
         */
        public abstract void onFinishedLoading(LayoutContainer layoutContainer);

        /**
         * Called when all the {@link LayoutElement} have been loaded.
         *
         * @param layoutContainer
         *            the sender.
         * @param list
         *            the {@link LayoutElement} list.
         */
        public abstract void onFinishedLELoading(LayoutContainer layoutContainer,
                List<LayoutElement<? extends LayoutElementDescription>> list);

        /**
         * Called when all the {@link LayoutElement} have been created.
         *
         * @param layoutContainer
         *            the sender.
         * @param list
         *            the {@link LayoutElement} list.
         */
        public abstract void onFinishedLECreated(LayoutContainer layoutContainer,
                List<LayoutElement<? extends LayoutElementDescription>> list);

        /**
         * Called when the {@link LayoutContainer} has been unload
         *
         * @param layoutContainer
         */
        public abstract void onFinishedUnloading(LayoutContainer layoutContainer);

        /**
         * Called when the {@link LayoutContainer} has been preloaded
         *
         * @param _layoutContainer
         */
        void onFinishedPreloading(LayoutContainer _layoutContainer);
    }

    /**
     * Interface used to listen page size changed.
     */
    public interface OnPageSizeListener {

        /**
         * Event when the page size has changed.
         *
         * @param isOriginalSize
         *            <code>true</code> if the new page size is the original one.
         * @param bounds
         *            the new bounds.
         */
        public void onPageSizeChanged(boolean isOriginalSize, Constants.Rect bounds);
    }

    /**
     * Handler to safely execute in the main thread.
     */
    protected Handler _safeHandler = SafeHandler.getInstance().createHandler();

    /**
     * Executor for the load thread.
     */
    protected static IExecutor _executor = new SingleThreadExecutor();

    /**
     * Executor for the preview load thread.
     */
    protected static IExecutor _executorPreview = new MultipleThreadExecutor();

    /**
     * {@link Runnable} used to restore the quality after a scroll event.
     */
    Runnable _enableQualityTimeOut = new Runnable() {

        // Posted 300 ms after each pager scroll event and removed again by the next one, so full
        // rendering quality returns only once scrolling has paused for that long.
        @Override
        public void run() {
            enableQuality();
        }
    };

    /**
     * {@link PropertyChangeListener} used to know when the {@link Page} resources are available.
     * See {@link PageStatus}
     */
    PropertyChangeListener _resourcesListener = new PropertyChangeListener() {

        // Reacts when the page's resources become available; a change to false is ignored. The
        // current page is preloaded without resetting its bounds, then loaded and started at once.
        // Other pages are only preloaded, with bounds reset, and wait for a later load and start.
        @SuppressLint("NewApi")
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            boolean isAvailable = (Boolean) event.getNewValue();
            if (isAvailable) {
                if (_currentPage.getStatus().isCurrentPage()) {
                    preload(SnapDirectionType.LEFT, false);
                    load();
                    start();
                } else {
                    preload(SnapDirectionType.LEFT);
                }
            }
        }
    };

    /**
     * {@link Runnable} used to add the {@link LayoutElement} to the event well, load them and start them if needed.
     */
    Runnable _loadRunnable = new Runnable() {

        // Attaches the added elements to the event well and loads them. If start() already ran
        // while elements were still missing, it starts them here. _isOnStartCalled makes sure the
        // elements are started once, whether this runnable or start() gets there first.
        @Override
        public void run() {
            EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
            _readingMotionMask.bringToFront();
            _isLEAdded = true;
            for (LayoutElement<?> layoutElement : _layoutElements) {
                eventWell.addViewToReceiveEvents(layoutElement.getEventWellListener());
                layoutElement.load();
            }
            if (_isStarted && !_isOnStartCalled) {
                for (LayoutElement<?> layoutElement : _layoutElements) {
                    layoutElement.start();
                }
                _isOnStartCalled = true;
                initMarkerChannels();
            }
        }
    };

    /**
     * {@link Runnable} to run once the preload is finished.
     */
    private Runnable _postLoad;

    /**
     * Dispatcher of the begin gesture events.
     */
    DispatchEvent4<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection, Constants.Point> _onCatchBeginGestureEvent = new DispatchEvent4<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection, Constants.Point>(
            OnCatchEventWellListener.class) {

        // Forwards a begin-gesture event to one globally registered listener; used with
        // DispatchListenersManager in performCatchBeginGesture.
        @Override
        public void dispatch(OnCatchEventWellListener listener, LayoutContainer lc, ITouchEventWell.GestureType type,
                ITouchEventWell.GestureDirection direction, Constants.Point p) {
            listener.onCatchBeginGesture(lc, type, direction, p);
        }
    };

    /**
     * Dispatcher of the end gesture events.
     */
    DispatchEvent3<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection> _onCatchEndGestureEvent = new DispatchEvent3<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection>(
            OnCatchEventWellListener.class) {

        // Forwards an end-gesture event to one globally registered listener; used by
        // performCatchEndGesture.
        @Override
        public void dispatch(OnCatchEventWellListener listener, LayoutContainer lc, ITouchEventWell.GestureType type,
                ITouchEventWell.GestureDirection direction) {
            listener.onCatchEndGesture(lc, type, direction);
        }
    };

    /**
     * Boolean using to control the first initialization of the {@link LayoutContainer}.
     */
    static boolean firstInit = true;

    /**
     * Static and shared by every container. drawZone changes its color and style on each call, so
     * every draw sets both before using it.
     */
    private static Paint _paintDebug = new Paint();

    static {
        // Default settings for the debug outline: 2 px red stroke.
        _paintDebug.setStrokeWidth(2);
        _paintDebug.setColor(Color.RED);
        _paintDebug.setStyle(Paint.Style.STROKE);
    }

    /**
     * Handler used to post delayed actions.
     */
    private Handler _handler;

    /**
     * Value of the percent for the glas pan
     */
    private static final double LEMARKER_VALIDATION_PERCENT_FOR_GLASPAN = 0.8;

    /**
     * {@link BackgroundLoadThread} reference.
     */
    private BackgroundLoadThread _bakcgroundLoadThread;

    /**
     * {@link LEPDF} optimisation reference.
     */
    private LEPDF _optimisationBackground;

    /**
     * Boolean used to control if the background need to be reload.
     */
    private boolean _forceLoadBackground = true;

    /**
     * Boolean defining if the background is loaded.
     */
    private boolean _loadedBackground = false;

    /**
     * List of {@link LayoutElement}.
     */
    protected List<LayoutElement<?>> _layoutElements;

    /**
     * List of the {@link LayoutElement} representing reading motions.
     */
    private List<LayoutElement<?>> _debugReadingMotions;

    /**
     * {@link GlassPanView} for showing the glass pan preview.
     */
    private GlassPanView _glassPanView;

    /**
     * Zone to be drawn to debug reading motions.
     */
    private List<Constants.Rect> _debugZone = new ArrayList<Constants.Rect>();

    /**
     * List of {@link OnLoadingListener}.
     */
    protected List<OnLoadingListener> _onLoadingListener;

    /**
     * Scale of this {@link LayoutContainer}.
     */
    protected double _scale;

    /**
     * Bottom offset of the view.
     */
    protected int _bottomOffset;

    /**
     * Boolean defining is the {@link LayoutContainer} is at original size.
     */
    protected boolean _isOriginalSize;

    /**
     * {@link SnapDirectionType#LEFT} if a snap left occurred, {@link SnapDirectionType#RIGHT} otherwise.
     */
    protected SnapDirectionType _snapArticleDirection;

    /**
     * Boolean defining if the scale should be limited. See {@link LayoutContainer#applyLimitScale(double)}.
     */
    private boolean _isScaleLimited;

    /**
     * {@link Boolean} defining if the scale is possible. See
     * {@link LayoutContainer#setScaleFactor(double, double, double, boolean)}.
     */
    protected boolean _isAutorizedScale;

    /**
     * {@link LayoutContainer} state.
     */
    private ILayoutPager.ComponentStateType _stateType;

    /**
     * {@link Boolean} defining if a parallax animation should applied. See
     * {@link LayoutContainer#setActivatedParallaxAnimation(boolean)}.
     */
    private boolean _isActivatedParallaxAnimation;

    /**
     * {@link Boolean} defining if the previews in low quality has been loaded.
     */
    private boolean _isLoadedPreview;

    /**
     * {@link Boolean} defining if the start of the {@link LayoutElement} has been done.
     */
    private boolean _isOnStartCalled;

    /**
     * {@link Boolean} defining if this {@link LayoutContainer} has been started.
     */
    private boolean _isStarted;

    /**
     * {@link Boolean} defining if the {@link LayoutElement} has been added.
     */
    private boolean _isLEAdded;

    /**
     * {@link Boolean} defining if the {@link LayoutElement} loading has been done.
     */
    private boolean _isLELoaded;

    /**
     * Set to 0 in the constructor.
     */
    private int _leContentloaded;

    private Constants.Rect _rectInScreenPhone;

    /**
     * {@link OnCatchEventWellListener} list.
     */
    protected List<OnCatchEventWellListener> _onCatchEventWellListeners;

    /**
     * {@link LayoutElement} children collection.
     */
    private HashMap<String, LayoutElement<?>> _childrenCollection;

    /**
     * {@link LayoutElement} count which are loaded synchronously.
     */
    private int _nbrLESyncLoading;

    /**
     * {@link Object} used to lock the loading.
     */
    private Object _lockSyncLoading = new Object();

    /**
     * {@link LayoutContainerEventWellListener} for listening touch event.
     */
    protected LayoutContainerEventWellListener _eventWellListener;

    /**
     * Represents the current page.
     */
    protected Page _currentPage;

    /**
     * Detector for the {@link ReadingMotion}.
     */
    protected ReadingMotionDetector _RMDetector;

    /**
     * Detector for the reflow.
     */
    private ReflowDetector _reflowDetector;

    /**
     * Owns the fling, snap and move-to-rect animations that change this container's bounds;
     * exposed through getAnimationsManager.
     */
    protected LayoutContainerAnimManager _animationsManager;

    /**
     * Size of the computed preview.
     */
    protected PreviewConstraint _previewSize;

    /**
     * Low quality {@link Bitmap} preview reference.
     */
    protected ImageView _backGroundThumbView;

    /**
     * {@link ReadingMotionMask} reference.
     */

    private ReadingMotionMask _readingMotionMask;

    /**
     * Paint object for the highlight
     */
    private Paint _highlightPaint;

    /**
     * Alpha opacity of the highlight
     */
    private int _alphaHighlight;

    /**
     * Paint for the padding edge
     */
    private Paint _paddingPaint;

    /**
     * {@link List} of the highlight rects
     */
    private List<Constants.Rect> _relativeHighlightRects;

    /**
     * Original size of the page used to draw the highlights.
     */
    private Constants.Size _pageOriginalSize;

    /**
     * {@link OnPageSizeListener} reference.
     */
    protected OnPageSizeListener _onPageSizeListener;

    /**
     * Reused by getBoundsWithoutPadding, which overwrites it on every call. addMoveX and addMoveY
     * read it directly and depend on getBoundsLimitWithoutPadding having just refreshed it.
     */
    private Constants.Rect _boundsWithoutPadding;

    /**
     * Reused result of getBoundsLimitWithoutPadding, rewritten on every call.
     */
    private Constants.Rect _boundsLimitWithoutPadding;

    /**
     * Page padding in unscaled units; every place that applies it to pixels multiplies it by
     * _scale.
     */
    protected double _pageHorizontalPadding;

    protected double _pageVerticalPadding;

    /**
     * Current best-layout padding in pixels. It shrinks from the initial value toward 0 as the
     * zoom grows, because setScaleFactor clamps it to between 0 and
     * _initBestLayoutHorizontalPadding.
     */
    private double _bestLayoutHorizontalPadding;

    private double _bestLayoutVerticalPadding;

    /**
     * Values recorded by computePaddingDisplayFit during the best-layout pass; setScaleFactor and
     * the AtScale getters compute current padding from them.
     */
    private double _initBestLayoutVerticalPadding;

    private double _initBestLayoutHorizontalPadding;

    /**
     * Page container as computed at scale 1. _pageContainer is rebuilt from it on every scale
     * change.
     */
    private Constants.Rect _initalPageContainer;

    private Constants.Rect _pageContainer;

    /**
     * Half of the height gained or lost by the initial page container at the current scale. It is
     * negative when zoomed in; for example 800 px at scale 1.5 gives -200.
     */
    private double _scaledBestLayoutVerticalRemoved;

    private double _scaledBestLayoutHorizontalRemoved;

    private Constants.PageDisplay _pageDisplayMode;

    /**
     * Ratio from page-model units to screen pixels at zoom 1. _scale multiplies on top of it, as
     * in applyPadding and getCurrentPageIndexInSpread.
     */
    protected double _screenFitScale = 1;

    /**
     * True only during the best-layout call to computePaddingDisplayFit, which resets it at its
     * end, so only that call records best-layout padding and turns padding drawing on.
     */
    private boolean _isFited;

    private boolean _isFilled;

    /**
     * Set by computePaddingDisplayFill when the filled page plus the best-layout padding still
     * fits inside the parent, which switches the limit and padding formulas to the scroll-padding
     * variants.
     */
    private boolean _isFillSmaller;

    private double _pageVerticalFillPadding;

    private double _pageHorizontalFillPadding;

    private double _verticalScrollPadding;

    private double _horizontalScrollPadding;

    private double _initVerticalScrollPadding;

    private double _initHorizontalScrollPadding;

    /**
     * Set by computePaddingDisplayFit on the side that gets letterbox bars during the best-layout
     * pass; drawPadding paints black bands on that side.
     */
    private boolean _enableVerticalPaddingDraw = false;

    private boolean _enableHorizontalPaddingDraw = false;

    private boolean _disableFillPadding;

    private boolean _isInitializedBounds = false;

    public boolean _isScrolling = false;

    /**
     * Set by computePaddingSmartFit for portrait spreads; animationShouldSnap requires it.
     */
    private boolean _spreadCanSnap = false;

    /**
     * Set by computePaddingSmartFit's centered branch; drawCache paints the overlay band only when
     * this is true.
     */
    private boolean _enableCache;

    /**
     * Set by the loader's postExecute and cleared by updateModel and destroy; load(true) reads it
     * to choose between running now and deferring.
     */
    private boolean _preloaded = false;

    private boolean _previewIsReady = false;

    private boolean _isSceneHighlightEnabled = false;

    private boolean _isPageOverlayEnabled = false;

    private Paint _cachePaint;

    private Rect _cacheRect;

    private int _cacheLeft;

    private int _cacheRight;

    private AnimationMultiple _animationFadeOut;

    /**
     * When false, addMoveX and addMoveY move without clamping and applyLimit only updates bounds.
     */
    private boolean _applyLimit = true;

    /**
     * Default constructor.
     *
     * @param context
     *            the context.
     */
    public LayoutContainer(Context context) {
        super(context);

        // ViewGroups skip their own drawing by default. Clearing that flag makes draw run, so the
        // padding bands, cache band and highlights are painted.
        setWillNotDraw(false);

        _layoutElements = new ArrayList<LayoutElement<?>>();
        _debugReadingMotions = new ArrayList<LayoutElement<?>>();
        _onLoadingListener = new ArrayList<LayoutContainer.OnLoadingListener>();

        // Recycled objects allocated once so the move, layout and reading-motion paths do not
        // allocate on every touch event.
        _locationOnScreenRecycle = new int[2];
        _pageRectForRMRecycle = new Constants.Rect();
        _boundsLimitWithoutPadding = new Constants.Rect();
        _paddingForRMRecycle = new Constants.Size(0.0, 0.0);

        // _bounds must exist before setLayoutParams(generateDefaultLayoutParams()) below, which
        // reads it; moving that call earlier would dereference null.
        _bounds = new Constants.Rect();
        _scrollLimit = new Constants.Rect();
        _visibleRect = new Constants.Rect();
        _parentBounds = new Constants.Rect();
        _parentBoundsInScreen = new Constants.Rect();
        _scale = 1.0;
        _bottomOffset = 0;
        _isOriginalSize = true;
        _snapArticleDirection = SnapDirectionType.LEFT;
        _isScaleLimited = true;
        _isAutorizedScale = true;
        // Starting in WaitingModel makes the first updateModel skip destroy, since there is no
        // previous page to unregister from.
        _stateType = ILayoutPager.ComponentStateType.WaitingModel;
        _isActivatedParallaxAnimation = true;
        _isLoadedPreview = false;
        _isOnStartCalled = false;
        _isStarted = false;
        _isLEAdded = false;
        _leContentloaded = 0;
        _rectInScreenPhone = new Constants.Rect();
        _rectLimitRecycle = new Constants.Rect();
        _rectContentBoundsRecycle = new Constants.Rect();

        setLayoutParams(generateDefaultLayoutParams());

        _eventWellListener = new LayoutContainerEventWellListener(this);
        _onCatchEventWellListeners = new ArrayList<OnCatchEventWellListener>();
        _RMDetector = new ReadingMotionDetector();
        _reflowDetector = new ReflowDetector();

        _animationsManager = new LayoutContainerAnimManager(this);

        LayoutParams layoutParamsMatch = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        _backGroundThumbView = new ImageView(getContext());
        _backGroundThumbView.setLayoutParams(layoutParamsMatch);
        _backGroundThumbView.setScaleType(ImageView.ScaleType.FIT_XY);

        _readingMotionMask = new ReadingMotionMask(getContext(), this);
        _readingMotionMask.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        _handler = SafeHandler.getInstance().createHandler();

        _highlightPaint = new Paint();
        _highlightPaint.setColor(Color.parseColor("#006666FA"));
        // The alpha of the initial highlight color becomes the default highlight alpha.
        // drawHighlight applies _alphaHighlight on every draw, so a color set later by updateModel
        // keeps this alpha unless setSceneAlphaHighlight changes it.
        _alphaHighlight = _highlightPaint.getAlpha();

        _paddingPaint = new Paint();
        // Opaque black used for the letterbox bands in drawPadding.
        _paddingPaint.setColor(0xFF000000);

        _relativeHighlightRects = new ArrayList<Constants.Rect>();

        // Added first so the preview thumbnail stays underneath every element added later.
        addView(_backGroundThumbView);
        // Cached once; drawCache compares the content width against this screen width.
        _screenSize = DeviceUtils.getDisplaySize(getContext());

        buildCache();
    }

    /**
     * Runs once per process because of the static firstInit flag. It adds a zero-size, invisible
     * VideoView centered in this container and removes it again on the next main-handler pass.
     */
    private void initVideoView(Context context) {
        if (firstInit) {
            _video = new VideoView(context);
            _video.setVisibility(View.INVISIBLE);
            LayoutParams layoutParams = new LayoutParams(0, 0, Gravity.CENTER);
            _video.setLayoutParams(layoutParams);
            addView(_video);
            _safeHandler.post(new Runnable() {

                @Override
                public void run() {
                    LayoutContainer.this.removeView(_video);
                    _video = null;
                }
            });
            firstInit = false;
        }
    }

    /**
     * Opaque black paint for the overlay band, plus a 300 ms animation from its current alpha
     * (255) down to 0. Each animation step writes the new alpha into the paint and invalidates, so
     * drawCache repaints with it.
     */
    private void buildCache() {
        _cacheRect = new Rect();
        _cachePaint = new Paint();
        _cachePaint.setColor(0xFF000000);

        _animationFadeOut = new AnimationMultiple(_cachePaint.getAlpha(), 0.0f, 300);
        _animationFadeOut.addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {

            @Override
            public void onAnimationMultipleStopped(Object sender) {
            }

            @Override
            public void onAnimationMultipleStarted(Object sender) {
            }

            @Override
            public void onAnimationMultipleEnded(Object sender) {
            }

            @Override
            public void onAnimationMultipleChanged(Object sender, float[] values) {
                _cachePaint.setAlpha((int) values[0]);
                invalidate();
            }
        });
    }

    /**
     * Created lazily by updateModel when the settings ask for a glass pan. It starts invisible and
     * is added last so it sits above the children present at that time; AddElementRunnable keeps
     * it in front afterwards.
     */
    protected void buildGlassPan() {
        LayoutParams layoutParamsMatch = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        _glassPanView = new GlassPanView(getContext());
        _glassPanView.setBackgroundColor(Color.BLACK);
        _glassPanView.setLayoutParams(layoutParamsMatch);
        _glassPanView.setVisibility(View.INVISIBLE);
        addView(_glassPanView);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        LayoutParams defaultLayoutParams = new LayoutParams((int) _bounds.size.width, (int) _bounds.size.height,
                Gravity.NO_GRAVITY);
        defaultLayoutParams.setMargins((int) _bounds.origin.x, (int) _bounds.origin.y, 0, 0);
        return defaultLayoutParams;
    }

    /**
     * A null bitmap clears the thumbnail and marks the preview as not ready.
     */
    public void setPreviewBitmap(Bitmap backgroundDrawable) {
        _previewIsReady = backgroundDrawable != null;
        _backGroundThumbView.setImageBitmap(backgroundDrawable);
    }

    /**
     * Defines if the {@link LayoutContainer} is at original scale.
     *
     * @return <code>true</code> if this {@link LayoutContainer} is at original scale.
     */
    public boolean isOriginalSize() {
        return _isOriginalSize;
    }

    /**
     * Returns the {@link ReadingMotionDetector} of this {@link LayoutContainer}.
     *
     * @return this {@link LayoutContainer} {@link ReadingMotionDetector}.
     */
    public ReadingMotionDetector getReadingMotionDetector() {
        return _RMDetector;
    }

    /**
     * Returns the {@link ReflowDetector} of this {@link LayoutContainer}.
     *
     * @return this {@link LayoutContainer} {@link ReflowDetector}.
     */
    public ReflowDetector getReflowDetector() {
        return _reflowDetector;
    }

    /**
     * Sets the parent bounds to be drawn in.
     *
     * @param parentBounds
     *            the {@link Constants.Rect}.
     */
    public void setParentBounds(Constants.Rect parentBounds) {
        _parentBounds = parentBounds;
        getParentBoundsInScreenUpdate();
        initMarkerChannels();
    }

    /**
     * Returns the current {@link #_currentPage}.
     *
     * @return the corresponding page.
     */
    public Page getPageModel() {
        return _currentPage;
    }

    /**
     * Returns the {@link Constants.Size} of the page corresponding to the model.
     *
     * @return the corresponding {@link Constants.Size}.
     */
    public Constants.Size getPageModelSize() {
        return _currentPage.getSize();
    }

    /**
     * Returns the {@link Constants.Rect} used to draw this {@link LayoutContainer}.
     *
     * @return the corresponding {@link Constants.Rect}.
     */
    public Constants.Rect getBounds() {
        return _bounds;
    }

    /**
     * Returns one shared instance that every call overwrites, so callers should copy it if they
     * need it past the next call. Example: bounds 0,0,1000x800 with horizontal padding 50,
     * vertical 0 and scale 2 give origin.x 100 and width 800.
     */
    public Constants.Rect getBoundsWithoutPadding() {
        if (_boundsWithoutPadding == null) {
            _boundsWithoutPadding = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, _bounds.size.width, _bounds.size.height);
        } else {
            _boundsWithoutPadding.origin.x = _bounds.origin.x;
            _boundsWithoutPadding.origin.y = _bounds.origin.y;
            _boundsWithoutPadding.size.width = _bounds.size.width;
            _boundsWithoutPadding.size.height = _bounds.size.height;
        }
        _boundsWithoutPadding.origin.x += _pageHorizontalPadding * _scale;
        _boundsWithoutPadding.origin.y += _pageVerticalPadding * _scale;
        _boundsWithoutPadding.size.width -= ((_pageHorizontalPadding * _scale) * 2);
        _boundsWithoutPadding.size.height -= ((_pageVerticalPadding * _scale) * 2);

        return _boundsWithoutPadding;
    }

    /**
     * Same inset as getBoundsWithoutPadding, but the size comes from the rounded scroll limit,
     * which can be larger than the view. It then grows by best-layout or scroll padding depending
     * on the fill state, so content can scroll under the letterbox bands.
     */
    public Constants.Rect getBoundsLimitWithoutPadding() {

        // The result is discarded: the call refreshes _boundsWithoutPadding, which addMoveX and
        // addMoveY read right after calling this method.
        getBoundsWithoutPadding();

        if (_boundsLimitWithoutPadding == null) {
            _boundsLimitWithoutPadding = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, Math.round(_scrollLimit.size.width),
                    Math.round(_scrollLimit.size.height));
        } else {
            _boundsLimitWithoutPadding.origin.x = _bounds.origin.x;
            _boundsLimitWithoutPadding.origin.y = _bounds.origin.y;
            _boundsLimitWithoutPadding.size.width = Math.round(_scrollLimit.size.width);
            _boundsLimitWithoutPadding.size.height = Math.round(_scrollLimit.size.height);
        }
        _boundsLimitWithoutPadding.origin.x += _pageHorizontalPadding * _scale;
        _boundsLimitWithoutPadding.origin.y += _pageVerticalPadding * _scale;
        _boundsLimitWithoutPadding.size.width -= ((_pageHorizontalPadding * _scale) * 2);
        _boundsLimitWithoutPadding.size.height -= ((_pageVerticalPadding * _scale) * 2);

        // Three vertical cases. A filled page zoomed past 1 adds both bands. A fill-smaller page
        // at scale 1 or more adds the scroll padding on both sides minus half the fill padding.
        // Otherwise a filled page with fill padding allowed adds a single band.
        if (_enableVerticalPaddingDraw) {

            if (_isFilled && !_isFillSmaller && _scale > 1f) {
                _boundsLimitWithoutPadding.size.height += _bestLayoutVerticalPadding * 2;
            } else if (_isFillSmaller && _scale >= 1f) {
                _boundsLimitWithoutPadding.size.height += _verticalScrollPadding * 2 - _pageVerticalFillPadding / 2;
            } else if (_isFilled && !_disableFillPadding) {
                _boundsLimitWithoutPadding.size.height += _bestLayoutVerticalPadding;
            }
        }

        // The horizontal version: unlike the vertical one, its first branch does not require
        // _isFilled, only that the page is not fill-smaller and the scale is at least 1.
        if (_enableHorizontalPaddingDraw) {
            if (!_isFillSmaller && _scale >= 1f) {
                _boundsLimitWithoutPadding.size.width += _bestLayoutHorizontalPadding * 2;
            } else if (_isFillSmaller && _scale >= 1f) {
                _boundsLimitWithoutPadding.size.width += _horizontalScrollPadding * 2 - _pageHorizontalFillPadding / 2;
            } else if (_isFilled && !_disableFillPadding) {
                _boundsLimitWithoutPadding.size.width += _bestLayoutHorizontalPadding;
            }

        }

        return _boundsLimitWithoutPadding;
    }

    public double getBestLayoutHorizontalPadding() {
        return _bestLayoutHorizontalPadding;
    }

    /**
     * Predicts the padding for a future scale without changing any state. Example: parent width
     * 1000 and scale 1.2 give -200 removed; with an initial padding of 150, the result is max(-50,
     * 0) = 0. Fill-smaller pages use the initial scroll padding in place of the best-layout
     * padding.
     */
    public double getBestLayoutHorizontalPaddingAtScale(double scale) {
        // Compute the padding for a new scale
        double futureScaledBestLayoutHorizontalRemoved = _parentBounds.size.width - (_parentBounds.size.width * scale);
        return !_isFillSmaller ? Math
                .max(_initBestLayoutHorizontalPadding + futureScaledBestLayoutHorizontalRemoved, 0)
                : Math.max(_initHorizontalScrollPadding + futureScaledBestLayoutHorizontalRemoved, 0);
    }

    public void setBestLayoutHorizontalPadding(double bestLayoutHorizontalPadding) {
        _bestLayoutHorizontalPadding = bestLayoutHorizontalPadding;
    }

    public double getBestLayoutVerticalPadding() {
        return _bestLayoutVerticalPadding;
    }

    /**
     * Uses the initial page container height, so it needs _initalPageContainer, which is set only
     * after a best-layout pass in computePadding.
     */
    public double getBestLayoutVerticalPaddingAtScale(double scale) {
        // Compute the padding for a new scale
        double futureScaledBestLayoutVerticalRemoved = _initalPageContainer.size.height
                - (_initalPageContainer.size.height * scale);
        return !_isFillSmaller ? Math.max(_initBestLayoutVerticalPadding + futureScaledBestLayoutVerticalRemoved, 0)
                : Math.max(_initVerticalScrollPadding + futureScaledBestLayoutVerticalRemoved, 0);
    }

    public void setBestLayoutVerticalPadding(double bestLayoutVerticalPadding) {
        _bestLayoutVerticalPadding = bestLayoutVerticalPadding;
    }

    /**
     * Returns the current page original size according to the scale.
     *
     * @return the corresponding size.
     */
    public Constants.Size getOriginalSize() {
        // Unscaled content size: bounds divided by the scale, minus padding on both sides.
        // Example: width 1200 at scale 2 with padding 50 gives 600 - 100 = 500.
        return new Constants.Size((_bounds.size.width / _scale) - _pageHorizontalPadding * 2,
                (_bounds.size.height / _scale) - _pageVerticalPadding * 2);
    }

    public double getContentWidth() {
        return _bounds.size.width - 2.0 * _pageHorizontalPadding * _scale;
    }

    public double getContentHeight() {
        return _bounds.size.height - 2.0 * _pageVerticalPadding * _scale;
    }

    /**
     * Returns the {@link Constants.Rect} of the parents to be drawn in.
     *
     * @return the corresponding {@link Constants.Rect}.
     */
    public Constants.Rect getParentBounds() {
        return _parentBounds;
    }

    protected Constants.Rect _parentBoundsInScreen;
    /**
     * This Rect will share the same size of the _parentBounds and its origin will be the parent coordinate on the
     * entire screen
     *
     * @return the parent bounds in screen coordinates.
     */
    public Constants.Rect getParentBoundsInScreenUpdate() {
        // Parent location on the screen
        ((View) getParent()).getLocationOnScreen(_locationOnScreenRecycle);
        _parentBoundsInScreen.origin.x = _locationOnScreenRecycle[0];
        _parentBoundsInScreen.origin.y = _locationOnScreenRecycle[1];
        _parentBoundsInScreen.size.width = _parentBounds.size.width;
        _parentBoundsInScreen.size.height = _parentBounds.size.height;

        return _parentBoundsInScreen;
    }

    /**
     * Returns the scale factor to fit in the screen.
     *
     * @return the corresponding ratio.
     */
    public double getScreenFitScale() {
        return _screenFitScale;
    }

    /**
     * Returns the current scale factor applied.
     *
     * @return the corresponding ratio.
     */
    public double getScale() {
        return _scale;
    }

    /**
     * Returns the max scale possible for this {@link LayoutContainer}.
     *
     * @return the corresponding max scale.
     */
    public double getMaxScale() {
        // Fixed 5x limit; applyLimitScale compares against this multiple of the fitted page size.
        return 5d;
    }

    /**
     * Returns the {@link LayoutContainerEventWellListener} used by this {@link LayoutContainer}.
     *
     * @return the corresponding {@link LayoutContainerEventWellListener}.
     */
    public LayoutContainerEventWellListener getEventWellListener() {
        return _eventWellListener;
    }

    /**
     * Returns the {@link LayoutContainerAnimManager} used by this {@link LayoutContainer}.
     *
     * @return the corresponding {@link LayoutContainerAnimManager}.
     */
    public LayoutContainerAnimManager getAnimationsManager() {
        return _animationsManager;
    }

    /**
     * Returns the list of {@link LayoutElement}.
     *
     * @return the corresponding list of {@link LayoutElement}.
     */
    public List<LayoutElement<?>> getLayoutElements() {
        return _layoutElements;
    }

    /**
     * Refresh the {@link LayoutContainer} scale factor.
     */
    public void refreshScaleFactor() {
        // A factor of 1 about the parent center leaves the scale unchanged but re-runs the padding
        // update, element notifications and limit clamping done by setScaleFactor.
        setScaleFactor(1.0, _parentBounds.size.width / 2.0, _parentBounds.size.height / 2.0, true);
    }

    /**
     * Define if the scale should be limited. See {@link LayoutContainer#applyLimitScale(double)}.
     *
     * @param isLimited
     *            <code>true</code> if the scale should be limited.
     */
    public void applyLimitScale(boolean isLimited) {
        _isScaleLimited = isLimited;
    }

    /**
     * Limit the scale for this {@link LayoutContainer}.
     *
     * @param scaleFactor
     *            the factor scale to be checked.
     * @return the limited scale.
     */
    public double applyLimitScale(double scaleFactor) {
        // Returns a corrected relative factor; callers multiply it into _scale. Example of
        // shrinking: at scale 1.2 with bounds width 1200, parent 1000 and factor 0.8, 960 fits in
        // the parent, so the result is 1/1.2 and the scale returns to exactly 1. Example of
        // growing: at scale 4 with width 4000, fitted width 1000 and factor 1.5, 6000 exceeds
        // 5000, so the result is 5/4 and the scale lands on 5. Growing reads _previewSize, which
        // computePadding must have set.
        double scaleFactorResult = scaleFactor;
        if (_isScaleLimited) {
            // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
            int maxWidth = (int) ((_currentPage.getSize().width * _screenFitScale) + 0.5);
            int maxHeight = (int) ((_parentBounds.size.height) + 0.5);
            double maxScale = getMaxScale();
            if (scaleFactor < 1 && (_bounds.size.width * scaleFactor <= _parentBounds.size.width || _bounds.size.height * scaleFactor <= _parentBounds.size.height))
                scaleFactorResult = 1 / _scale;
            else if (scaleFactor > 1 && _previewSize.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH
                    && _bounds.size.width * scaleFactor > maxWidth * maxScale) {
                scaleFactorResult = maxScale / _scale;
            } else if (scaleFactor > 1 && _previewSize.orientation == PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT
                    && _bounds.size.height * scaleFactor > maxHeight * maxScale) {
                scaleFactorResult = maxScale / _scale;
            } else if (_scale > maxScale)
                scaleFactorResult = maxScale / _scale;
        }

        return scaleFactorResult;
    }

    /**
     * Activate or desactivate scale for this {@link LayoutContainer}.
     *
     * @param isAutorizedScale
     *            <code>true</code> if the scale will be activated.
     */
    public void autorizeScale(boolean isAutorizedScale) {
        _isAutorizedScale = isAutorizedScale;
    }

    /**
     * Defines if this {@link LayoutContainer} is scalable.
     */
    public boolean isAutorizeScale() {
        return _isAutorizedScale;
    }

    /**
     * Apply a scale factor to the current page.
     *
     * @param scaleFactor
     *            the scale factor.
     * @param centerX
     *            the center X position used to make the scale.
     * @param centerY
     *            the center Y position used to make the scale.
     * @param applyCenterPoint
     *            <code>true</code> if centerX and centerY should be taking into account to the scale calcul.
     */
    public boolean setScaleFactor(double scaleFactor, double centerX, double centerY, boolean applyCenterPoint) {
        // Applies a relative zoom. The order matters: limit the factor, update _scale, recompute
        // the padding that zoom eats into, scale the origin around the center point, then scale
        // sizes and the scroll limit. After that it clamps the paddings, rebuilds the page
        // container, passes the same relative factor to every element, notifies size changes and
        // re-clamps the position. Origin example: x -100, center 500 and factor 2 give (-100 -
        // 500) * 2 + 500 = -700, so the point under the center stays fixed. Returns false only
        // when scaling is not authorised.
        boolean hasBeenScale = false;
        if (_isAutorizedScale) {
            boolean isFindedOriginalSize = false;
            scaleFactor = applyLimitScale(scaleFactor);
            _scale *= scaleFactor;
            if (_scale == 1)
                isFindedOriginalSize = true;

            if (_initalPageContainer != null) {
                // compute the new padding used with the new scale
                _scaledBestLayoutVerticalRemoved = (_initalPageContainer.size.height - (_initalPageContainer.size.height * _scale))
                        / 2.0;
                _scaledBestLayoutHorizontalRemoved = (_initalPageContainer.size.width - (_initalPageContainer.size.width * _scale))
                        / 2.0;

                // Given the scale the padding must not be altered and therefore we center it accordingly to the
                // parent's bounds
                if (-_scaledBestLayoutVerticalRemoved <= _initBestLayoutVerticalPadding)
                    centerY = _parentBounds.getCenter().y;
                if (-_scaledBestLayoutHorizontalRemoved <= _initBestLayoutHorizontalPadding)
                    centerX = _parentBounds.getCenter().x;
            }
            if (applyCenterPoint) {
                _bounds.origin.x = (_bounds.origin.x - centerX) * scaleFactor + centerX;
                _bounds.origin.y = (_bounds.origin.y - centerY) * scaleFactor + centerY;
            }
            _bounds.size.width *= scaleFactor;
            _bounds.size.height *= scaleFactor;
            _scrollLimit.origin.x *= scaleFactor;
            _scrollLimit.origin.y *= scaleFactor;
            _scrollLimit.size.width *= scaleFactor;
            _scrollLimit.size.height *= scaleFactor;

            if (_enableHorizontalPaddingDraw) {
                // Clamped between 0 and the initial value. Example: initial 250 and removed -200
                // give 50. When zooming below 1, removed is positive and the min keeps the padding
                // at its initial value.
                _bestLayoutHorizontalPadding = Math.max(_initBestLayoutHorizontalPadding
                        + _scaledBestLayoutHorizontalRemoved, 0);
                _bestLayoutHorizontalPadding = Math.min(_initBestLayoutHorizontalPadding, _bestLayoutHorizontalPadding);
                _horizontalScrollPadding = Math.max(_initHorizontalScrollPadding
                        + _scaledBestLayoutHorizontalRemoved, 0);
                _horizontalScrollPadding = Math.min(_initHorizontalScrollPadding, _horizontalScrollPadding);
            }
            if (_enableVerticalPaddingDraw) {
                _bestLayoutVerticalPadding = Math.max(_initBestLayoutVerticalPadding
                        + _scaledBestLayoutVerticalRemoved, 0);
                _bestLayoutVerticalPadding = Math.min(_initBestLayoutVerticalPadding, _bestLayoutVerticalPadding);
                _verticalScrollPadding = Math.max(_initVerticalScrollPadding + _scaledBestLayoutVerticalRemoved, 0);
                _verticalScrollPadding = Math.min(_initVerticalScrollPadding, _verticalScrollPadding);

            }
            if (_pageContainer != null) {
                _pageContainer.origin.x = _bestLayoutHorizontalPadding;
                _pageContainer.origin.y = _bestLayoutVerticalPadding;
                // The container grows by twice the padding given up. Example: 800 + 2 * (250 - 50)
                // = 1200, which equals 800 * 1.5.
                _pageContainer.size.height = _initalPageContainer.size.height
                        + 2.0 * (_initBestLayoutVerticalPadding - _bestLayoutVerticalPadding);
                _pageContainer.size.width = _initalPageContainer.size.width
                        + 2.0 * (_initBestLayoutHorizontalPadding - _bestLayoutHorizontalPadding);
            }
            int layoutElementsSize = _layoutElements.size();
            for (int i = 0; i < layoutElementsSize; i++) {
                LayoutElement<?> layoutElement = _layoutElements.get(i);
                // Elements receive the relative factor, not the absolute scale, so each must apply
                // it to its own accumulated state.
                layoutElement.setFactorScale(scaleFactor);
            }
            int debugReadingMotionsSize = _debugReadingMotions.size();
            for (int i = 0; i < debugReadingMotionsSize; i++) {
                LayoutElement<?> layoutElement = _debugReadingMotions.get(i);
                layoutElement.setFactorScale(scaleFactor);
            }
            // Listeners hear only about transitions into or out of the original size. The cache
            // fade starts only when leaving it.
            if (isFindedOriginalSize != _isOriginalSize) {
                _isOriginalSize = isFindedOriginalSize;
                performPageSizeChanged(_isOriginalSize, _bounds);
                if (!_isOriginalSize) {
                    startCacheFadeOut();
                }
            }

            applyLimit();

            hasBeenScale = true;
        }

        return hasBeenScale;
    }

    /**
     * Absolute zoom with the origin scaled toward (0,0), since (0,0) is the center point. Example:
     * origin.x -200 going from scale 1 to 2 becomes -400.
     */
    public void setScale(double scale) {
        double scaleFactor = scale / _scale;
        setScaleFactor(scaleFactor, 0, 0, true);
    }

    /**
     * x and y only reach setScaleFactor, which does not use them when applyCenterPoint is false,
     * so the origin is left unchanged before clamping.
     */
    public void setScale(double scale, double x, double y) {
        double scaleFactor = scale / _scale;
        setScaleFactor(scaleFactor, x, y, false);
    }

    public void setScaleFromOrigin(double scale) {
        double scaleFactor = scale / _scale;
        setScaleFactor(scaleFactor, 0, 0, false);
    }

    private Constants.Rect _rectContentBoundsRecycle;

    private Constants.Rect _rectLimitRecycle;

    /**
     * Moves this {@link LayoutContainer} by the distance computed.
     *
     * @param distanceX
     *            the X distance.
     */
    public boolean addMoveX(float distanceX) {
        // Positive distance moves the content left. The content rectangle, without padding and
        // extended by scroll padding, is constrained inside a limit rectangle, then converted back
        // to the view origin by subtracting the scaled padding. Returns false when the constraint
        // changed the origin, which tells callers the move hit an edge; with limits disabled it
        // always returns true.
        boolean hasMoved = true;
        _bounds.origin.x -= distanceX;
        _rectContentBoundsRecycle.set(getBoundsLimitWithoutPadding());
        _rectLimitRecycle.origin.x = _scrollLimit.origin.x;
        _rectLimitRecycle.origin.y = _scrollLimit.origin.y;
        // When zoomed in, or when the content is narrower than the parent, the limit is the whole
        // parent area. Otherwise the limit is inset by the scaled padding so the padding itself
        // cannot scroll into view.
        if (isScaled() || _boundsWithoutPadding.size.width < _parentBounds.size.width) {
            _rectLimitRecycle.size.width = _parentBounds.size.width;
            _rectLimitRecycle.size.height = _parentBounds.size.height;
        } else {
            _rectLimitRecycle.origin.x += _pageHorizontalPadding * _scale;
            _rectLimitRecycle.origin.y += _pageVerticalPadding * _scale;
            _rectLimitRecycle.size.width = _parentBounds.size.width - _pageHorizontalPadding * _scale;
            _rectLimitRecycle.size.height = _parentBounds.size.height - _pageVerticalPadding * _scale;
        }

        // Moves the limit's left edge by the letterbox band, or by the scroll padding for
        // fill-smaller pages, so the content can rest beside the band instead of under it.
        if (_enableHorizontalPaddingDraw && (!_isFillSmaller && _scale >= 1f)) {
            _rectLimitRecycle.origin.x += _bestLayoutHorizontalPadding;
        } else if (_isFillSmaller) {
            _rectLimitRecycle.origin.x += _horizontalScrollPadding;
        }

        if (_applyLimit) {
            Constants.Point newOrigin = LayoutContainerConstraint.getContrainedRectangleTopLeft(_rectContentBoundsRecycle,
                    _rectLimitRecycle);

            if (_bounds.origin.x != newOrigin.x - _pageHorizontalPadding * _scale) {
                hasMoved = false;
            }

            _bounds.origin.x = newOrigin.x - _pageHorizontalPadding * _scale;
        }
        return hasMoved;
    }

    /**
     * Moves this {@link LayoutContainer} by the distance computed.
     *
     * @param distanceY
     *            the Y distance.
     */
    public boolean addMoveY(float distanceY) {
        // Same clamping as addMoveX for the vertical axis. The bottom offset lengthens the content
        // so its last part can scroll above a bottom menu. Here the limit origin is rounded before
        // use.
        boolean hasMoved = true;
        _bounds.origin.y -= distanceY;
        _rectContentBoundsRecycle.set(getBoundsLimitWithoutPadding());
        _rectContentBoundsRecycle.size.height += _bottomOffset;
        _rectLimitRecycle.origin.x = Math.round(_scrollLimit.origin.x);
        _rectLimitRecycle.origin.y = Math.round(_scrollLimit.origin.y);
        if (isScaled() || _boundsWithoutPadding.size.height < _parentBounds.size.height) {
            _rectLimitRecycle.size.width = _parentBounds.size.width;
            _rectLimitRecycle.size.height = _parentBounds.size.height;
        } else {
            _rectLimitRecycle.origin.x += _pageHorizontalPadding * _scale;
            _rectLimitRecycle.origin.y += _pageVerticalPadding * _scale;
            _rectLimitRecycle.size.width = _parentBounds.size.width - _pageHorizontalPadding * _scale;
            _rectLimitRecycle.size.height = _parentBounds.size.height - _pageVerticalPadding * _scale;
        }

        if (_isFilled && _enableVerticalPaddingDraw && _scale > 1) {
            _rectLimitRecycle.origin.y += _bestLayoutVerticalPadding;
        } else if (_isFillSmaller) {
            _rectLimitRecycle.origin.y += _verticalScrollPadding;
        }

        if (_applyLimit) {
            Constants.Point newOrigin = LayoutContainerConstraint.getContrainedRectangleTopLeft(_rectContentBoundsRecycle,
                    _rectLimitRecycle);

            if (_bounds.origin.y != newOrigin.y - _pageVerticalPadding * _scale) {
                hasMoved = false;
            }

            _bounds.origin.y = newOrigin.y - _pageVerticalPadding * _scale;
        }


        return hasMoved;
    }

    /**
     * Tells whether the page can still scroll in the gesture direction before reaching its limit,
     * so the caller can decide whether the page or the pager handles the swipe. Left asks whether
     * the visible right edge, the absolute origin plus the parent width, is still short of the
     * scroll extent. Right asks whether the origin is still left of the limit origin. Rounding
     * keeps sub-pixel differences from counting as scrollable.
     */
    public boolean isHandledScroll(ITouchEventWell.GestureDirection direction){
        Constants.Rect boundsLimit = getBoundsWithoutPadding();
        Constants.Rect scrollLimit = getBoundsLimitWithoutPadding();
        // At zoom 1 the full bounds, padding included, are compared, so the padding counts as
        // scrollable area only when unzoomed.
        if (!isScaled())
            boundsLimit = _bounds;


        Constants.Rect container = getPageContainer();
        if (container == null)
            container = getParentBounds();
        boolean isHandled = false;
        if (direction == ITouchEventWell.GestureDirection.Left) {
            if (Math.round(Math.abs(boundsLimit.origin.x) + getParentBounds().size.width) < Math
                    .round(Math.abs(_scrollLimit.origin.x - scrollLimit.size.width))) {
                isHandled = true;
            }
        } else if (direction == ITouchEventWell.GestureDirection.Right) {
            if (Math.round(boundsLimit.origin.x) < Math.round(_scrollLimit.origin.x)) {
                isHandled = true;
            }
        } else if (direction == ITouchEventWell.GestureDirection.Top) {
            if (Math.round(Math.abs(boundsLimit.origin.y) + getParentBounds().size.height) < Math
                    .round(Math.abs(_scrollLimit.origin.y - scrollLimit.size.height))) {
                isHandled = true;
            }
        } else if (direction == ITouchEventWell.GestureDirection.Bottom) {
            if (Math.round(boundsLimit.origin.y) < Math.round(_scrollLimit.origin.y)) {
                isHandled = true;
            }
        }

        return isHandled;
    }

    public void disableLimit() {
        _applyLimit = false;
    }

    public void enableLimit() {
        _applyLimit = true;
    }

    /**
     * Zero-distance moves re-clamp the current origin to the limits, vertical first, then
     * horizontal. updateBounds runs even when limits are disabled, so the view always reflects
     * _bounds.
     */
    public void applyLimit() {
        if (_applyLimit) {
            addMoveY(0);
            addMoveX(0);
        }

        updateBounds();
    }

    /**
     * Define a bottom offset.
     *
     * @param heightMenuOffset
     *            the offset wanted, in dips.
     */
    public void setBottomOffset(int heightMenuOffset) {
        // Stored in pixels; addMoveY adds it to the content height.
        _bottomOffset = Pixels.convertDipsToPixels(getContext(), heightMenuOffset);
    }

    /**
     * Returns the bottom offset of this {@link LayoutContainer}.
     *
     * @return the bottom offset.
     */
    public int getBottomOffset() {
        return _bottomOffset;
    }

    /**
     * Make the bottom offset to 0.
     */
    public void removeBottomOffset() {
        _bottomOffset = 0;
    }

    /**
     * Scrolls so the marker's top-left reaches the view's top-left, before clamping. addMoveX
     * subtracts the distance, so origin -100 with a marker at x 300 moves by 200 and lands at
     * -300. When several markers share the name, each move runs in turn and the last one decides
     * the position.
     */
    public void goToMarker(String name) {
        for (LayoutElement<?> layoutElement : _layoutElements) {
            if (layoutElement instanceof LEMarker
                    && ((LEMarkerDescription) layoutElement.getLayoutElementDescription()).getMarkerName().equals(name)) {
                _animationsManager.stopAnimationFling();
                addMoveX((float) (layoutElement.getBounds().origin.x + _bounds.origin.x));
                addMoveY((float) (layoutElement.getBounds().origin.y + _bounds.origin.y));
                updateBounds();
                applyLimit();
            }
        }
    }

    @Override
    public void onPagerScroll(Pager sender, int initialX, int initialY, int x, int y, int oldx, int oldy, int pageSize) {

        // listen to pager scroll events

        disableQuality();

        _handler.removeCallbacks(_enableQualityTimeOut);
        _handler.postDelayed(_enableQualityTimeOut, 300);

        if (((sender.getPagerType() == PagerType.PagerArticle) || (sender.getPagerType() == PagerType.PagerPages))
                && (_currentPage != null) && (_layoutElements != null) && (_layoutElements.isEmpty() == false)) {

            int currentPageIndex = sender.getCurrentPage();

            int centerX = (int) (getBoundsWithoutPadding().size.width / 2.0);
            int centerY = (int) (getBoundsWithoutPadding().size.height / 2.0);

            int dx = 0;
            int dy = 0;
            int parentSize = 0;
            boolean appear = false;
            boolean isNext = false;
            if ((y == 0) && (x != 0)) // horizontal scroll
            {
                int currentPagerIndex = 0;
                // With paging mode 1 in a page pager, the slot index is the page's index inside
                // its article; otherwise it is the article index.
                if ((_currentPage.getReaderSettings().getPagingMode() == 1) && (sender.getPagerType() == PagerType.PagerPages))
                    currentPagerIndex = _currentPage.getIndexInArticle();
                else
                    currentPagerIndex = _currentPage.getArticleIndex();

                int scrollOrigin = currentPagerIndex * pageSize;
                dx = x - scrollOrigin;
                if (currentPageIndex == currentPagerIndex)
                    appear = true;
                // The page counts as moving forward when it is the current page and scroll
                // decreases, or when it is another page and scroll increases.
                if ((appear && (x < oldx)) || (appear == false && x > oldx))
                    isNext = true;
                else
                    isNext = false;

                parentSize = (int) (getBoundsWithoutPadding().size.width);
            } else if ((x == 0) && (y != 0)) // vertical scroll
            {
                int scrollOrigin = _currentPage.getIndexInArticle() * pageSize;
                dy = y - scrollOrigin;
                if (currentPageIndex == _currentPage.getIndexInArticle())
                    appear = true;
                if ((appear && (y < oldy)) || (appear == false && y > oldy))
                    isNext = true;
                else
                    isNext = false;

                parentSize = (int) (getBoundsWithoutPadding().size.height);
            }

            // apply the parallax animation when it is activated
            if (_isActivatedParallaxAnimation) {

                // iterate all the {@link LayoutElement}
                for (LayoutElement<?> layoutElement : _layoutElements) {
                    layoutElement.onParentScrollPositionChanged(dx, dy, centerX, centerY, parentSize, isNext);
                }

            }

        }
    }

    /**
     * Set if a parallax animation should be applied.
     *
     * @param isActived
     *            the boolean defining the parallax animation.
     */
    public void setActivatedParallaxAnimation(boolean isActived) {
        _isActivatedParallaxAnimation = isActived;
    }

    /**
     * Returns if a parallax animation is activated. See
     * {@link LayoutContainer#setActivatedParallaxAnimation(boolean)}.
     *
     * @return <code>true</code> if a parallax animation is activated.
     */
    public boolean isActivatedParallaxAnimation() {
        return _isActivatedParallaxAnimation;
    }

    public ILayoutPager.ComponentStateType getComponentStateType() {
        return _stateType;
    }

    @SuppressLint("NewApi")
    public void updateModel(Page page) {
        // Replaces the page shown by this container. destroy must run before _currentPage is
        // replaced because it unregisters listeners from the old page. Parallax is turned on only
        // for PUSH transitions, and the glass pan is built only once, on the first page that asks
        // for it. Highlight color and flags are copied from the reflow settings here, so later
        // settings changes do not reach them.
        _preloaded = false;
        boolean isActivatedParallaxAnimation = false;
        if (_stateType != ILayoutPager.ComponentStateType.WaitingModel) {
            destroy();
        }

        _currentPage = page;

        if (_currentPage.getReaderSettings().getTransitionType() == PageTransition.TransitionType.PUSH) {
            isActivatedParallaxAnimation = true;
        }

        if (_currentPage.getReaderSettings().displayGlassPan() && _glassPanView == null) {
            buildGlassPan();
        }

        setActivatedParallaxAnimation(isActivatedParallaxAnimation);

        _RMDetector.setReadingMotions(page.getReadingMotions());
        _isLoadedPreview = false;
        _stateType = ILayoutPager.ComponentStateType.ModelAdded;
        if (_glassPanView != null)
            _glassPanView.updateModel(page);

        registerPageListeners();
        _highlightPaint.setColor(_currentPage.getReaderSettings().getReflowSettings().getSceneHighlightColor());
        _isSceneHighlightEnabled = _currentPage.getReaderSettings().getReflowSettings().isSceneHighlightEnabled();
        _isPageOverlayEnabled = _currentPage.getReaderSettings().getReflowSettings().isPageOverlayEnabled();
    }

    /**
     * Listens to every reader-settings change for propertyChange and to resource availability for
     * _resourcesListener; unregisterPageListener removes the same pair.
     */
    protected void registerPageListeners() {
        _currentPage.getReaderSettings().addPropertyChangeListener(this);
        _currentPage.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
    }

    /**
     * Unregisters the {@link PageStatus} listeners
     */
    protected void unregisterPageListener() {
        _currentPage.getReaderSettings().removePropertyChangeListener(this);
        _currentPage.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
    }

    /**
     * Defines if this page's corresponding resource is available.
     *
     * @return <code>true</code> if the resource is available.
     */
    private boolean isResourceAvailable() {
        // When the status says unavailable, a persisted map keyed by resource name is consulted as
        // a fallback. The result is written back into the page status, which may fire
        // RESOURCESAVAILABLE listeners.
        String resource = _currentPage.getResourceName();
        boolean isResourceAvailable = _currentPage.getStatus().isResourcesAvailable();
        if (resource != null && !isResourceAvailable) {
            HashMap<String, String> entry = (HashMap<String, String>) Persistor.getInstance(getContext()).getEntry(
                    "com.ralvavan.tasks.ZavePartBuilderTask");
            if (entry != null) {
                isResourceAvailable = entry.containsKey(resource);
            }
        }
        _currentPage.getStatus().setResourcesAvailable(isResourceAvailable);
        return isResourceAvailable;
    }

    /**
     * Runs only when no elements exist and no load task has been started; after destroy both
     * conditions hold again. Pages arriving from the RIGHT start on the last page of their spread.
     * The element load starts only when resources are available; otherwise
     * _layoutContainerLoadThread stays null and _resourcesListener calls preload again later.
     */
    public void preload(SnapDirectionType direction, boolean bounds) {
        if (((_layoutElements == null) || (_layoutElements.size() == 0)) && _layoutContainerLoadThread == null) {
            _currentPage.getStatus().setState(Status.LoadState.Loading);
            if (Debug.LOGENABLED == true)
                Log.i(LOG_TAG, "--Preload page : parent article ID (" + _currentPage.getArticleIndex() + ")  & page index ("
                        + _currentPage.getIndexInArticle() + ")");

            _stateType = ILayoutPager.ComponentStateType.Preloaded;

            _snapArticleDirection = direction;

            // Bounds are reset before the preview, because computePadding sets _previewSize, which
            // initPreview and the bitmap helpers read.
            if (bounds) {
                reinitBounds();
            }

            if (_parentBounds.size.width != 0.0 && _previewSize != null) {
                initPreview(false);
            }

            _currentPageIndex = 0;
            if (direction.equals(SnapDirectionType.RIGHT) && _currentPage instanceof Spread) {
                List<Page> pages = ((Spread) _currentPage).getPages();
                if (pages != null && pages.size() > 0)
                _currentPageIndex = ((Spread) _currentPage).getPages().size() - 1;
            }

            if (_currentPage.getStatus().isResourcesAvailable()) {

                _layoutContainerLoadThread = new LayoutContainerOnlyLoadThread("");
                // On the main thread the task is queued on the shared single-thread executor, so
                // loads of different containers run one after another. From any other thread,
                // run() is called on that thread and the caller waits for the whole load.
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    _layoutContainerLoadThread.executeOnExecutor(_executor);
                } else {
                    _layoutContainerLoadThread.run();
                }
            }

        }
    }

    public void preload(SnapDirectionType direction) {
        preload(direction, true);
    }

    /**
     * Recomputes the starting spread index from the last snap direction, as preload does, then
     * defers the load until preload has finished.
     */
    public void load() {
        _currentPageIndex = 0;
        if (_snapArticleDirection.equals(SnapDirectionType.RIGHT) && _currentPage instanceof Spread) {
            List<Page> pages = ((Spread) _currentPage).getPages();
            if (pages != null && pages.size() > 0)
            _currentPageIndex = ((Spread) _currentPage).getPages().size() - 1;
        }
        load(true);
    }

    /**
     * With postponeLoad the load runs now if preload has finished, otherwise it is stored and run
     * by the loader's postExecute. Without it the load runs at once on whatever elements are
     * already attached.
     */
    public void load(boolean postponeLoad) {
        _stateType = ILayoutPager.ComponentStateType.Loaded;
        if (postponeLoad) {
            if (_preloaded)
                _loadRunnable.run();
            else
                _postLoad = _loadRunnable;
        } else
            _loadRunnable.run();
    }

    /**
     * Marks the page as current and starts the elements only if they are already attached;
     * otherwise _loadRunnable starts them once they arrive. Synchronising on the element list
     * keeps the add and start checks consistent with destroy and unload, which use the same lock.
     */
    public void start() {
        if (_currentPage != null) {
            _currentPage.getStatus().setCurrentPage(true);

            if (Debug.LOGENABLED == true)
                Log.i(LOG_TAG, "--Load page : parent article ID (" + _currentPage.getArticleIndex() + ")  & page index ("
                        + _currentPage.getIndexInArticle() + ")");
        }

        _isStarted = true;
        synchronized (_layoutElements) {
            if (_isLEAdded && !_isOnStartCalled) {
                for (LayoutElement<?> layoutElement : _layoutElements) {
                    layoutElement.start();
                }
                _isOnStartCalled = true;
                initMarkerChannels();
            }
        }

        _reflowDetector.setReflowDetectorActivation(true);

        ReadingMotionNavigator.getInstance().initializeWithReadingMotion(this);
    }

    /**
     * The loader pause lasts at most 500 ms after the last call, as
     * LayoutContainerOnlyLoadThread.pause re-arms its resume each time.
     */
    public void onPageTransitionStart() {
        if (_layoutContainerLoadThread != null)
            _layoutContainerLoadThread.pause();

        synchronized (_layoutElements) {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.pause();
            }
        }
    }

    /**
     * Takes the page off screen but keeps its elements. They are removed from the event well and
     * unloaded, not destroyed, so a later load and start can reuse them. Clearing the start flags
     * makes the next start() start them again. Bounds are reset so the page comes back at its
     * initial position.
     */
    public void unload(SnapDirectionType direction) {
        _stateType = ILayoutPager.ComponentStateType.Unloaded;
        if (_currentPage != null) {
            _currentPage.getStatus().setCurrentPage(false);

            if (Debug.LOGENABLED == true)
                Log.i(LOG_TAG, "--Unload page : parent article ID (" + _currentPage.getArticleIndex() + ")  & page index ("
                        + _currentPage.getIndexInArticle() + ")");
        }

        _postLoad = null;
        _snapArticleDirection = direction;

        _isOnStartCalled = false;
        _isStarted = false;
        removeBottomOffset();

        removeView(_readingMotionMask);

        _onPageSizeListener = null;
        _onCatchEventWellListeners.clear();
        EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
        synchronized (_layoutElements) {

            for (LayoutElement<?> layoutElement : _layoutElements) {
                eventWell.removeViewToReceiveEvents(layoutElement.getEventWellListener());
                layoutElement.unload();
            }
        }
        reinitBounds();

        _RMDetector.removeAllOnReadingMotionListener();
        _reflowDetector.removeOnReflowListener();

        _reflowDetector.setReflowDetectorActivation(false);
    }

    /**
     * Full teardown of the current model. Listeners are unregistered through _currentPage, so that
     * reference must be non-null. Cancelling the loader and clearing the element list under its
     * lock lets a later preload build everything again. PDF pages also lose their preview bitmap.
     */
    @SuppressLint("NewApi")
    public void destroy() {
        if (_glassPanView != null)
            _glassPanView.destroy();

        if (_currentPage != null)
            _currentPage.getStatus().setState(Status.LoadState.None);

        unregisterPageListener();
        _stateType = ILayoutPager.ComponentStateType.Destroyed;
        _preloaded = false;

        _postLoad = null;

        if (_layoutContainerLoadThread != null) {
            _layoutContainerLoadThread.cancel();
            _layoutContainerLoadThread = null;
        }

        synchronized (_layoutElements) {

            for (LayoutElement<?> layoutElement : _layoutElements) {
                removeView(layoutElement);
                layoutElement.destroy();
            }
            _layoutElements.clear();
            _isLEAdded = false;
        }

        if (_currentPage != null)
            if (Debug.LOGENABLED == true)
                Log.i(LOG_TAG, "--Destroy page : parent article ID (" + _currentPage.getArticleIndex() + ")  & page index ("
                        + _currentPage.getIndexInArticle() + ")");


        if (_bakcgroundLoadThread != null) {
            _bakcgroundLoadThread.interrupt();
        }

        if (_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            setPreviewBitmap(null);
        }

        _isOnStartCalled = false;
        _isStarted = false;
        _isLoadedPreview = false;
        _isLEAdded = false;
        _isLELoaded = false;

        if (_taskPreview != null)
            _taskPreview.cancel();

        if (_taskProgressiveDownload != null)
            _taskProgressiveDownload.cancel();

        _taskPreview = null;
        _taskProgressiveDownload = null;
    }

    /**
     * Non-null once the preview task has been created, which stops initPreview from starting a
     * second one. destroy cancels it and sets it back to null.
     */
    Task<Object, Bitmap> _taskPreview;

    Task<Object, Bitmap> _taskProgressiveDownload;

    /**
     * Try to load the preview background. It will try to take the medium quality and the last chance will be the
     * thumbnail.
     */
    @SuppressLint("NewApi")
    public void initPreview(boolean forced) {
        // Runs once per model unless forced. Without resources it shows a blurred thumbnail in the
        // glass pan until a status listener hides it. With resources it uses the cached preview
        // for the article if there is one, otherwise it starts a preview task. Non-PDF documents
        // and PDFs with a concatenated preview qualify for that task.
        if ((_isLoadedPreview == false || forced) && _currentPage != null) {

            if (!_currentPage.getStatus().isResourcesAvailable()) {
                if (_taskProgressiveDownload == null) {
                    _taskProgressiveDownload = new Task<Object, Bitmap>(null) {

                        @Override
                        public Bitmap doInBackground() {
                            // Blurs the thumbnail with radius 2 so the low-resolution placeholder
                            // does not look sharp.
                            Bitmap img = BitmapUtils.fastblur(getThumbnailBitmap(), 2);

                            return img;
                        }

                        @Override
                        public void postExecute(Bitmap result) {
                            // display progressive-download "loading" glass pan
                            if (!_currentPage.getStatus().isResourcesAvailable() && _glassPanView != null && result != null) {
                                _glassPanView.showGlassPan(result, 0);
                            }
                        }

                    };
                    _taskProgressiveDownload.executeOnExecutor(_executorPreview);
                }
            }
            else {
                // Previews are cached per article index, so every page and spread of one article
                // shares the same cached bitmap.
                Bitmap backgroundImage = BitmapCache.getInstance(getContext()).get("preview-" + _currentPage.getArticleIndex());
                if (backgroundImage != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { 
                        // Alpha is restored because an earlier fade-in may have been cancelled
                        // while the view was still transparent.
                        _backGroundThumbView.setAlpha(1f);
                    }
                    setPreviewBitmap(backgroundImage);
                } else if (_taskPreview == null
                        && (_currentPage.getReaderSettings()
                        .getDocumentType() != Constants.AVEDocumentType.AVEDocumentTypePdf || _currentPage
                        .hasConcatPreview())) {
                    _taskPreview = new Task<Object, Bitmap>(null) {

                        @Override
                        public Bitmap doInBackground() {
                            Bitmap backgroundImage = getPreviewBitmap();

                            if (backgroundImage != null) {
                                int maxSize = Math.max(backgroundImage.getWidth(), backgroundImage.getHeight());
                                Point screenSize = DeviceUtils.getDisplaySize(getContext());
                                int maxScreenSize = Math.max(screenSize.x, screenSize.y);

                                // Downscales only when the image's longest side exceeds 2048 and
                                // the screen's longest side is below 2048, making the longest side
                                // exactly 2048. Example: 4096x3000 gives scale 0.5 and 2048x1500.
                                if (maxSize > 2048 && maxScreenSize < 2048) {
                                    float scale = (2048.f / (maxSize * 1.0f));

                                    backgroundImage = Bitmap.createScaledBitmap(backgroundImage,
                                            (int) (backgroundImage.getWidth() * scale),
                                            (int) (backgroundImage.getHeight() * scale), true);
                                }
                            }
                            // Falls back to the thumbnail when no preview file exists or decoding
                            // ran out of memory.
                            if (backgroundImage == null) {
                                backgroundImage = getThumbnailBitmap();
                            }
                            return backgroundImage;
                        }

                        @SuppressLint("NewApi")
                        @Override
                        public void postExecute(Bitmap backgroundImage) {
                            // PDF previews are cached and shown underneath the page with a 300 ms
                            // fade-in. Other documents show the preview in the glass pan with the
                            // settings timeout and are not cached. A null result leaves
                            // _isLoadedPreview false.
                            if (backgroundImage != null) {
                                if (_currentPage.getReaderSettings()
                                        .getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
                                    BitmapCache.getInstance(getContext()).put(
                                            "preview-" + _currentPage.getArticleIndex(), backgroundImage);
                                    setPreviewBitmap(backgroundImage);

                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                        _backGroundThumbView.setAlpha(0f);
                                        _backGroundThumbView.animate().alpha(1f).setDuration(300);
                                    }
                                } else if (_glassPanView != null) {
                                    _glassPanView.showGlassPan(backgroundImage, _currentPage.getReaderSettings()
                                            .getGlassPanTimeOut());
                                }

                                _isLoadedPreview = true;
                            }
                        }
                    };
                    _taskPreview.executeOnExecutor(_executorPreview);
                }
            }

        }

        if(_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
        _backGroundThumbView.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Returns the {@link Bitmap} preview corresponding to {@link #_currentPage}.
     *
     * @return the corresponding {@link Bitmap} preview.
     */
    public Bitmap getPreviewBitmap() {
        // The preview path can name several files, one per page of a spread, which are
        // concatenated to _previewSize. Only .jpg or .png first entries are decoded, and the
        // settings resolution is used when it is set and both values are non-zero. Running out of
        // memory clears the bitmap cache and returns null so the caller falls back to the
        // thumbnail.
        Bitmap previewBitmap = null;
        try {
            if (_currentPage.getPreviewFilePath() != null) {
                List<String> thumbnails = SpreadHelper.splitString(_currentPage.getPreviewFilePath());
                if (thumbnails.get(0).endsWith(".jpg") || thumbnails.get(0).endsWith(".png")) {

                    Point previewResolution = _currentPage.getReaderSettings().getPreviewsResolution();
                    if (previewResolution == null || previewResolution.x == 0 || previewResolution.y == 0) {
                        previewBitmap = SpreadHelper.concatBitmaps(thumbnails, _previewSize);
                    } else {
                        previewBitmap = SpreadHelper.concatBitmaps(thumbnails, _previewSize,
                                _currentPage.getReaderSettings().getPreviewsResolution());
                    }

                }
            }
        } catch (OutOfMemoryError e) {
            BitmapCache.getInstance(getContext()).clear();
        }

        return previewBitmap;
    }

    /**
     * Returns the {@link Bitmap} corresponding to {@link #_currentPage} thumbnail.
     *
     * @return the corresponding {@link Bitmap} thumbnail.
     */
    public Bitmap getThumbnailBitmap() {
        Bitmap thumbnailBitmap = null;
        if (_currentPage.getThumbnailFilePath() != null) {
            List<String> thumbnails = SpreadHelper.splitString(_currentPage.getThumbnailFilePath());
            thumbnailBitmap = SpreadHelper.concatBitmaps(thumbnails, _previewSize);
        }
        return thumbnailBitmap;
    }

    /**
     * Runs on the loader thread. The factory returns null for descriptions it cannot build, and
     * those are skipped. The ID map is rebuilt on every call, and a repeated ID keeps the last
     * element. Each element gets this container as parent and the current visible rectangle before
     * its first bounds pass.
     */
    private List<LayoutElement<?>> buildLayoutElement() {
        List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();

        _childrenCollection = new HashMap<String, LayoutElement<?>>();
        for (LayoutElementDescription layoutElementDescription : _currentPage.getLayoutElements()) {
            LayoutElement<?> layoutElement = LayoutElementFactory.getLayoutElement(layoutElementDescription,
                    getContext());
            if (layoutElement != null) {
                _childrenCollection.put(layoutElementDescription.getID(), layoutElement);
                layoutElement.setLayoutContainerParent(this);
                layoutElements.add(layoutElement);
                layoutElement.onParentVisibleRectChange(_visibleRect, _parentBounds);
            }
        }

        return layoutElements;
    }

    public HashMap<String, LayoutElement<?>> getChildrenCollection() {
        return _childrenCollection;
    }

    /**
     * Looks for the first PDF description of the page. When there is none, or its ID matches the
     * current background's, _forceLoadBackground is cleared.
     */
    private void optimizationBackground() {
        boolean findedFirstPDF = false;
        LEPDFDescription lastBackground = null;
        LEPDFDescription newBackground = null;

        if (_optimisationBackground != null) {
            lastBackground = (LEPDFDescription) _optimisationBackground.getLayoutElementDescription();
        }

        for (LayoutElementDescription layoutELementDesc : _currentPage.getLayoutElements()) {
            if (layoutELementDesc instanceof LEPDFDescription) {
                if (findedFirstPDF == false) {
                    findedFirstPDF = true;
                    newBackground = (LEPDFDescription) layoutELementDesc;
                }
            }
        }

        if (newBackground != null
                && (lastBackground == null || !newBackground.getID().contentEquals(lastBackground.getID()))) {
            Constants.AVEDocumentType type = _currentPage.getReaderSettings().getDocumentType();
        } else {
            _forceLoadBackground = false;
        }
    }

    /**
     * Steps one page forward or back inside a portrait PDF spread that is not in Fit mode, clamped
     * to the first and last page. Example: on page 2 of 3, forward gives min(3, 2) = 2, nothing
     * changes and the method returns false. On a change, touch input is switched off, tiling stops
     * and the view animates to the target page at scale 1; the end listener removes itself and
     * switches input back on.
     */
    public boolean changePage(boolean goToForward, AnimationMultiple.AnimationMultipleListener listener) {
        boolean hasChangedPage = false;

        if (_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && _currentPage instanceof Spread
                && _currentPage.getReaderSettings().getPageDisplay() != Constants.PageDisplay.PageDisplayFit) {

            Spread spread = (Spread) _currentPage;
            int pageIndexInSpread = getCurrentPageIndexInSpread();

            _currentPageIndex = 0;
            if (goToForward) {
                _currentPageIndex = Math.min(pageIndexInSpread + 1, spread.getPages().size() - 1);
            } else {
                _currentPageIndex = Math.max(pageIndexInSpread - 1, 0);
            }
            if (_currentPageIndex != pageIndexInSpread) {

                // Desactivate eventwell
                EventWellLayout.getInstance(getContext()).desactivate();
                Constants.Rect relativePageBoundsInSpread = getRelativePageBoundsInSpread(_currentPageIndex);
                stopPDFTile();
                getAnimationsManager().startAnimationMoveToRect(relativePageBoundsInSpread, 1.0d);

                AnimationMultiple.AnimationMultipleListener animationMutlipleListener = new AnimationMultiple.AnimationMultipleListener() {

                    @Override
                    public void onAnimationMultipleStopped(Object sender) {
                    }

                    @Override
                    public void onAnimationMultipleStarted(Object sender) {
                    }

                    @Override
                    public void onAnimationMultipleEnded(Object sender) {
                        getAnimationsManager().setAnimationMultipleListener(null);
                        // Activate eventwell
                        EventWellLayout.getInstance(getContext()).activate();
                    }

                    @Override
                    public void onAnimationMultipleChanged(Object sender, float[] values) {
                    }
                };

                getAnimationsManager().setAnimationMultipleListener(animationMutlipleListener);
                hasChangedPage = true;

                notifyPageIndexChangeListener(_currentPageIndex);
            }
        }

        return hasChangedPage;
    }

    /**
     * Jumps to a given page of a portrait PDF spread outside Fit mode; an index at or beyond the
     * page count leaves the view where it is. With anim false the three-argument move is called
     * with 1. Input stays off until the animation ends, and then the caller's listener is told.
     */
    public boolean goToPage(int pageIndex, AnimationMultiple.AnimationMultipleListener listener, boolean anim) {
        boolean hasChangedPage = false;
        if (_currentPage.getReaderSettings()
        .getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (_currentPage instanceof Spread
                    && _currentPage.getReaderSettings().getPageDisplay() != Constants.PageDisplay.PageDisplayFit) {

                Spread spread = (Spread) _currentPage;

                _currentPageIndex = pageIndex;

                if (spread.getPages().size() > _currentPageIndex) {
                    // Desactivate eventwell
                    EventWellLayout.getInstance(getContext()).desactivate();

                    Constants.Rect relativePageBoundsInSpread = getRelativePageBoundsInSpread(_currentPageIndex);
                    stopPDFTile();
                    AnimationMultiple.AnimationMultipleListener animationMutlipleListener = new AnimationMultiple.AnimationMultipleListener() {

                        @Override
                        public void onAnimationMultipleStopped(Object sender) {
                        }

                        @Override
                        public void onAnimationMultipleStarted(Object sender) {
                        }

                        @Override
                        public void onAnimationMultipleEnded(Object sender) {
                            getAnimationsManager().setAnimationMultipleListener(null);
                            // Activate eventwell
                            EventWellLayout.getInstance(getContext()).activate();

                            if (listener != null) {
                                listener.onAnimationMultipleEnded(sender);
                            }
                        }

                        @Override
                        public void onAnimationMultipleChanged(Object sender, float[] values) {
                        }
                    };

                    getAnimationsManager().setAnimationMultipleListener(animationMutlipleListener);
                    if (anim)
                        getAnimationsManager().startAnimationMoveToRect(relativePageBoundsInSpread, 1.0d);
                    else
                        getAnimationsManager().startAnimationMoveToRect(relativePageBoundsInSpread, 1.0d, 1);

                    hasChangedPage = true;
                    notifyPageIndexChangeListener(_currentPageIndex);
                }
            }
        } else if (_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (_currentPage instanceof Spread) {
                Spread spread = (Spread) _currentPage;
                if (spread.getPages().size() > pageIndex) {
                    _currentPageIndex = pageIndex;
                }
            }
        }

        return hasChangedPage;
    }

    /**
     * Load the background {@link LEPDF}.
     */
    protected void loadBackground() {
        // Runs on BackgroundLoadThread: it sizes, preloads and pre-tiles the background PDF off
        // the main thread, and addBackground attaches it afterwards on the UI thread.
        _forceLoadBackground = false;

        _optimisationBackground.initBounds();
        _optimisationBackground.preload();
        _optimisationBackground.preloadTiles();
    }

    /**
     * Add the background {@link LEPDF} to this {@link LayoutContainer}.
     */
    protected void addBackground() {
        // Removing before adding lets the call repeat without the existing-parent error and puts
        // the background on top of the current children.
        removeView(_optimisationBackground);
        addView(_optimisationBackground);

        _optimisationBackground.invalidate();
        _loadedBackground = true;
    }

    public class BackgroundLoadThread extends Thread {

        /**
         * Waits one second, loads the background, then posts the view addition to the UI thread.
         * The context must be an Activity for runOnUiThread. An interrupt during the wait, as sent
         * by destroy, or any loading error skips the addition.
         */
        @Override
        public void run() {
            boolean success = true;
            try {
                Thread.sleep(1000);
                loadBackground();
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "BackgroundLoadThread interrupted.");
                e.printStackTrace();
                success = false;
            } catch (Exception e) {
                Log.e(LOG_TAG, "BackgroundLoadThread : " + e.toString());
                e.printStackTrace();
                success = false;
            }

            if (success) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        addBackground();
                    }
                });
            }
        }
    }

    /**
     * Function to call when the {@link LayoutContainer} should be paused.
     */
    public void onPause() {
        synchronized (_layoutElements) {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.onActivityPause();
            }
        }
    }

    /**
     * Function to call when the {@link LayoutContainer} should be resumed.
     */
    public void onResume() {
        synchronized (_layoutElements) {
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.onActivityResume();
            }
        }
    }

    private Constants.Size _paddingForRMRecycle;

    private Constants.Rect _pageRectForRMRecycle;

    private int[] _locationOnScreenRecycle;

    /**
     * Keeps exactly one debug zone; each call replaces the previous one.
     */
    public void setDebugReadingMotion(Constants.Rect rz) {
        _debugZone.clear();
        _debugZone.add(rz);
    }

    /**
     * Zones flagged relative hold fractions of the page. They are scaled to pixels through the
     * unscaled content size and zoom, then offset by the scaled padding. Example: x 0.5 on a
     * 500-wide page at scale 2 gives 500, plus padding 50 * 2 = 600. The zone is cloned so the
     * caller's rectangle is not changed. A fillColor of -1 or below skips the fill.
     */
    private void drawZone(Canvas canvas, Constants.Rect zone, int color, int fillColor) {
        Constants.Rect zoneWithScale = (Constants.Rect) zone.clone();
        if (zoneWithScale.isRelative()) {
            Constants.Size pageOriginalSize = getOriginalSize();
            zoneWithScale.origin.x *= pageOriginalSize.width * _scale;
            zoneWithScale.origin.y *= pageOriginalSize.height * _scale;
            zoneWithScale.size.width *= pageOriginalSize.width * _scale;
            zoneWithScale.size.height *= pageOriginalSize.height * _scale;
            zoneWithScale.origin.x += getPageHorizontalPadding() * _scale;
            zoneWithScale.origin.y += getPageVerticalPadding() * _scale;
        }

        if (fillColor > -1) {
            _paintDebug.setColor(fillColor);
            _paintDebug.setStyle(Paint.Style.FILL);
            canvas.drawRect((float) zoneWithScale.origin.x, (float) zoneWithScale.origin.y,
                    (float) (zoneWithScale.origin.x + zoneWithScale.size.width),
                    (float) (zoneWithScale.origin.y + zoneWithScale.size.height), _paintDebug);
        }

        _paintDebug.setColor(color);
        _paintDebug.setStyle(Paint.Style.STROKE);
        canvas.drawRect((float) zoneWithScale.origin.x, (float) zoneWithScale.origin.y,
                (float) (zoneWithScale.origin.x + zoneWithScale.size.width),
                (float) (zoneWithScale.origin.y + zoneWithScale.size.height), _paintDebug);

    }

    public void showMask(List<Constants.Rect> relativeRectsClip, ReadingMotionDescription readingMotionDescription) {
    }

    /**
     * Removes the mask only while it is attached to a parent.
     */
    public void removeMask() {
        if (_readingMotionMask.getDisplayStateType() == DisplayStateType.ADDED)
            _readingMotionMask.removeFromParentView();

    }

    /**
     * Used while the pager scrolls: the mask lowers its quality and PDF elements switch to fast
     * rendering. enableQuality reverses both.
     */
    public void disableQuality() {
        disableQualityMask();
        enablePDFFastRender(true);
    }

    public void enableQuality() {
        enableQualityMask();
        enablePDFFastRender(false);
    }

    public void enableQualityMask() {
        DisplayStateType displayStateType = _readingMotionMask.getDisplayStateType();
    }

    public void disableQualityMask() {

        if (_readingMotionMask.getDisplayStateType() == DisplayStateType.ADDED) {
            _readingMotionMask.disableQuality();
        }
    }

    public void reinitBounds() {
        initBounds(_parentBounds);
    }

    /**
     * Initialize the bounds of this {@link LayoutContainer}.
     *
     * @param parentBounds
     *            the parent's bounds.
     */
    public void initBounds(Constants.Rect parentBounds) {
        // Empty parent bounds are ignored, but onBoundsInitialized still runs. Otherwise the page
        // starts at the parent's full size and scale 1, then computePadding sets the fit scale,
        // padding and scroll limit. getPageContentMode below reads _currentPage without a null
        // check, so a page must be set.
        if (parentBounds.size.width > 0 && parentBounds.size.height > 0) {

            _parentBounds = parentBounds;

            getParentBoundsInScreenUpdate();

            _bounds.origin.x = 0;
            _bounds.origin.y = 0;
            _bounds.size.width = _parentBounds.size.width;
            _bounds.size.height = _parentBounds.size.height;

            _scale = 1.0;
            _isOriginalSize = true;
            boolean isGoToMarkerCalled = false;
            if (_bounds.size.width != 0) {
                if (!isGoToMarkerCalled) {
                    if (_currentPage != null)
                        computePadding();

                }
            }

            int pageContentMode = _currentPage.getPageContentMode();
            // A page arriving from the RIGHT starts at the right end of its scroll range, except
            // in content mode 1. Example: scroll limit width 2000 and parent 1000 give origin.x
            // -1000.
            if (pageContentMode != 1 && _snapArticleDirection.equals(SnapDirectionType.RIGHT)) {
                _bounds.origin.x = -(_scrollLimit.size.width - _parentBounds.size.width);
            }

            // Test if parent is subflow with direction as right to left scrolling
            if (_currentPage != null && _currentPage instanceof LESubLayoutPageDescription && ((LESubLayoutPageDescription) _currentPage).getScrollDirection() == 3) // 3: right to left
            {
                _bounds.origin.x = -(_bounds.size.width - _parentBounds.size.width);
            }

            updateBounds();

            // Elements are sized after updateBounds so they see the new visible rectangle.
            for (LayoutElement<?> layoutElement : _layoutElements) {
                layoutElement.initBounds();
            }
            _isInitializedBounds = true;
        }

        onBoundsInitialized();
    }

    /**
     * Called once the bounds of this {@link LayoutContainer} have been initialized.
     */
    protected void onBoundsInitialized() {
        initMarkerChannels();
    }

    /**
     * Refresh markers on this {@link LayoutContainer} {@link LEMarker}.
     */
    protected void initMarkerChannels() {
        // Only once the parent has a width and the page is Loaded; the parent must then be a
        // LayoutPagerPage or the cast fails.
        if (_parentBounds.size.width > 0 && _stateType == ILayoutPager.ComponentStateType.Loaded) {
            ((LayoutPagerPage) getParent()).initMarkerChannels();
        }
    }

    /**
     * Resolves the display mode, then computes padding, fit scale, preview size and scroll limit
     * for it. A non-default settings mode or any PDF keeps the settings mode, with default mapped
     * to SmartFitCenter; everything else uses Fill. Page content modes 0, 1 and 2 then override
     * with Fill, FillWithoutScroll and Fit. Example: a non-PDF with default settings and content
     * mode 2 ends in Fit.
     */
    protected void computePadding() {
        _pageDisplayMode = Constants.PageDisplay.PageDisplayDefault;
        _pageVerticalPadding = 0;
        _pageHorizontalPadding = 0;

        _pageDisplayMode = _currentPage.getReaderSettings().getPageDisplay();
        if ((_pageDisplayMode != null && _pageDisplayMode != Constants.PageDisplay.PageDisplayDefault)
                || _currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            if (_pageDisplayMode == null || _pageDisplayMode == Constants.PageDisplay.PageDisplayDefault) {
                _pageDisplayMode = Constants.PageDisplay.PageDisplaySmartFitCenter;
            }
        } else {
            _pageDisplayMode = Constants.PageDisplay.PageDisplayFill;
        }

        int pageContentMode = _currentPage.getPageContentMode();
        if (pageContentMode == 0)
            _pageDisplayMode = Constants.PageDisplay.PageDisplayFill;
        else if (pageContentMode == 1) {
            _pageDisplayMode = Constants.PageDisplay.PageDisplayFillWithoutScroll;

        } else if (pageContentMode == 2)
            _pageDisplayMode = Constants.PageDisplay.PageDisplayFit;

        Constants.Rect container = _bounds;
        _isFited = false;
        _isFilled = false;
        _isFillSmaller = false;
        _enableHorizontalPaddingDraw = false;
        _enableVerticalPaddingDraw = false;
        _disableFillPadding = false;
        // With best layout on, the layout size is first fitted into the parent. That records the
        // letterbox padding and enables drawing it, and the page is then laid out in the fitted
        // rectangle rather than the whole parent.
        if (_currentPage.getReaderSettings().isFitInBestLayout()) {
            LayoutDescription layouts = _currentPage.getBestLayout(getContext());
            if (layouts != null) {
                if (layouts.getSize().width != 0 && layouts.getSize().height != 0) {
                    _isFited = true;
                    container = computePaddingDisplayFit(new Constants.Rect(0, 0, layouts.getSize().width, layouts.getSize().height), _parentBounds);
                    _pageContainer = new Constants.Rect(container);
                    _pageContainer.origin.x = _bestLayoutHorizontalPadding;
                    _pageContainer.origin.y = _bestLayoutVerticalPadding;
                    _initalPageContainer = new Constants.Rect(_pageContainer);
                }
            }
        }
        _spreadCanSnap = false;
        _enableCache = false;

        switch (_pageDisplayMode) {
            case PageDisplayFillWithoutScroll:
                computePaddingDisplayFill(new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height), container, false);
                break;
            case PageDisplayFill:
                computePaddingDisplayFill(new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height), container, true);
                break;
            case PageDisplayFit: {
                computePaddingDisplayFit(new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height), container);
            }
                break;
            case PageDisplaySmartFitCenter: {
                computePaddingSmartFit(container, true);
            }
                break;
            case PageDisplaySmartFit: {
                computePaddingSmartFit(container, false);
            }
                break;
            case PageDisplaySmartFill:
                computePaddingSmartFill(container);
                break;
            default:
                computePaddingSmartFit(container, true);
                break;
        }
        // Padding is applied after the mode pass so the view padding matches the new fit scale.
        // The content size is cached for drawCache.
        applyPadding();
        _contentWidth = getContentWidth();
        _contentHeight = getContentHeight();
    }

    public Constants.Rect getPageContainer() {
        return _pageContainer;
    }

    public void setPageContainer(Constants.Rect pageContainer) {
        _pageContainer = pageContainer;
    }

    /**
     * Left and top are the scaled padding rounded; right and bottom take whatever is left after
     * the scaled page size, so rounding never leaves a gap. Example: width 1000, page 400, fit 2,
     * scale 1 and padding 100 give left 100 and right 1000 - 800 - 100 = 100. The left and right
     * values are also kept for the cache band.
     */
    public void applyPadding() {
        if (_currentPage != null) {
            double horizontalPadding = _pageHorizontalPadding * _scale;
            int left = (int) Math.round(horizontalPadding);
            double right = Math.round(_bounds.size.width) - Math.round(_currentPage.getSize().width * _screenFitScale * _scale) - left;
            double verticalPadding = _pageVerticalPadding * _scale;
            int top = (int) Math.round(verticalPadding);

            double bottom = Math.round(_bounds.size.height) - Math.round(_currentPage.getSize().height * _screenFitScale * _scale) - top;
            _cacheLeft = left;
            _cacheRight = (int) Math.round(right);
            setPadding(left, top, (int) Math.round(right), (int) Math.round(bottom));
        }
    }

    /**
     * Computes the padding for the display mode {@link Constants.PageDisplay#PageDisplaySmartFill}. It is the only one
     * who fit the width with respect to the form factor.
     *
     * @param container
     *            the container.
     */
    private void computePaddingSmartFill(Constants.Rect container) {
        // Falls back to Fit when the layout has no size and the page aspect is within a factor of
        // two of the container's, or when the layout is at least as large as the page. Example:
        // container 0.75 and page 1.0 give 1.0 < 1.5 and 1.0 > 0.375, so Fit. Otherwise a wide
        // layout is fitted to the height and centred horizontally, and a tall one is fitted to the
        // width with vertical padding. The scroll limit always ends equal to the bounds.
        double pageWidth = _currentPage.getSize().width;
        double pageHeight = _currentPage.getSize().height;

        double screenRatio = (container.size.width * 1) / container.size.height;

        double pageRatio = (pageWidth * 1) / pageHeight;

        LayoutDescription l = _currentPage.getParentLayout().getLayoutDescription();
        double layoutWidth = l.getSize().width;
        double layoutHeight = l.getSize().height;
        if (((layoutWidth == 0 || layoutHeight == 0) && pageRatio < 2 * screenRatio && pageRatio > screenRatio / 2)
                || (layoutWidth >= pageWidth && layoutHeight >= pageHeight)) {
            computePaddingDisplayFit(new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height), container);
            _scrollLimit.origin.x = _bounds.origin.x;
            _scrollLimit.origin.y = _bounds.origin.y;
            _scrollLimit.size.width = _bounds.size.width;
            _scrollLimit.size.height = _bounds.size.height;
            return;
        }
        // A landscape layout takes the full height; the leftover width is split equally into
        // horizontal padding on each side.
        if (layoutHeight > 0) {
            if (layoutHeight < layoutWidth) {
                _screenFitScale = 1.0 * _bounds.size.height / layoutHeight;
                double newWidth = _screenFitScale * pageWidth; // new width of the article when the height take the
                // whole space available
                double newHeight = _screenFitScale * pageHeight;
                _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) (newWidth), false);

                _pageVerticalPadding = 0;
                _pageHorizontalPadding = (_parentBounds.size.width - newWidth) / 2.0;
                double newGlobalPageWidth = newWidth + 2 * _pageHorizontalPadding;
                _bounds.size.height = newHeight;
                _bounds.size.width = newGlobalPageWidth;

            } else {
                // A portrait or square layout takes the full width; the vertical padding is the
                // bounds height minus the layout's scaled height, applied on both sides.
                _screenFitScale = 1.0 * _bounds.size.width / layoutWidth;
                double newWidth = _screenFitScale * pageWidth;
                double newHeight = _screenFitScale * pageHeight;
                _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) (newWidth), false);

                double newTheoricalLayoutHeight = layoutHeight * _screenFitScale;
                _pageVerticalPadding = _bounds.size.height - newTheoricalLayoutHeight;
                _pageHorizontalPadding = 0.0f;
                double newGlobalPageWidth = newWidth + 2 * _pageHorizontalPadding;
                double newGlobalPageHeight = newHeight + 2 * _pageVerticalPadding;
                _bounds.size.height = newGlobalPageHeight;
                _bounds.size.width = newGlobalPageWidth;

            }
        } else {
            // Height not set
            if (layoutWidth < _bounds.size.width) {

                _screenFitScale = 1.0 * layoutWidth / _bounds.size.width;
                double newWidth = layoutWidth;
                double newHeight = _screenFitScale * pageHeight;
                _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) (newWidth), false);
                _pageVerticalPadding = 0;
                _pageHorizontalPadding = (_parentBounds.size.width - newWidth) / 2.0;
                double newGlobalPageWidth = newWidth + 2 * _pageHorizontalPadding;
                _bounds.size.height = newHeight;
                _bounds.size.width = newGlobalPageWidth;


            } else {

                computePaddingDisplayFill(new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height), _bounds, true);
            }
        }
        _scrollLimit.origin.x = _bounds.origin.x;
        _scrollLimit.origin.y = _bounds.origin.y;
        _scrollLimit.size.width = _bounds.size.width;
        _scrollLimit.size.height = _bounds.size.height;

    }

    /**
     * Computes the padding for the display mode {@link Constants.PageDisplay#PageDisplaySmartFit}. It is as much as
     * {@link Constants.PageDisplay#PageDisplayFit} but fit the height if it is possible.
     *
     * @param container
     *            the container used to calculte the padding.
     * @param center
     *            <code>true</code> if the page should be centered in the parent bounds.
     */
    private void computePaddingSmartFit(Constants.Rect container, boolean center) {
        // Landscape containers, single pages and empty spreads use plain Fit. Portrait spreads
        // enable snapping and choose between fitting all pages by width and fitting the first page
        // by height. The scroll limit ends equal to the bounds.
        if (_bounds.size.width != 0) {
            if (container.size.width > container.size.height || !(_currentPage instanceof Spread)
                    || ((Spread) _currentPage).getPages().size() <= 0) {
                computePaddingDisplayFit(new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height), container);
            } else {
                _spreadCanSnap = true;
                _bounds.origin.x = 0;
                _bounds.origin.y = 0;
                Constants.Size firstPageSize = ((Spread) _currentPage).getPages().get(0).getSize();
                double firstPageWidth = firstPageSize.width;
                double firstPageHeight = firstPageSize.height;
                double firstPageRatio = firstPageSize.width / firstPageSize.height;
                double parentBoundsRatio = _parentBounds.size.width / _parentBounds.size.height;

                // When the first page is wider in aspect than the parent, each page gets one
                // parent width. Example: two pages 600 wide and parent 800 give 1600 / 1200 =
                // 1.333 and a total width of 1600, and the page is centred vertically.
                if (firstPageRatio > parentBoundsRatio) {
                    _enableCache = false;
                    double newPageWidth = 0.0;
                    for (Page p : ((Spread) _currentPage).getPages()) {
                        newPageWidth += p.getSize().width;
                    }
                    _screenFitScale = (_parentBounds.size.width * ((Spread) _currentPage).getPages().size())
                            / newPageWidth;
                    _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) (_screenFitScale * newPageWidth),
                            false);
                    double newPageHeight = _screenFitScale * firstPageHeight;
                    _pageVerticalPadding = (_bounds.size.height - newPageHeight) / 2.0;
                    _pageHorizontalPadding = 0.0f;
                    _bounds.size.height = _parentBounds.size.height;
                    _bounds.size.width = _screenFitScale * newPageWidth;

                } else {
                    // The first page takes the full height, and the leftover width becomes padding
                    // on both sides. Example: parent 800x1000 and first page 600x900 give scale
                    // 1.111, width about 666.7 and padding about 66.7. This is the only branch
                    // that enables the cache band.
                    if (center) {
                        _enableCache = true;

                        double newPageHeight = _bounds.size.height; // the page height takes the whole height of the
                        // parent
                        _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int) (newPageHeight),
                                false);
                        _screenFitScale = 1.0 * newPageHeight / firstPageHeight;
                        double newFirstPageWidth = _screenFitScale * firstPageWidth;
                        _pageVerticalPadding = 0.0f;
                        _pageHorizontalPadding = (_parentBounds.size.width - newFirstPageWidth) / 2.0;
                        double newGlobalPageWidth = _screenFitScale * ((Spread) _currentPage).getSize().width + 2
                                * _pageHorizontalPadding;
                        _bounds.size.height = newPageHeight;
                        _bounds.size.width = newGlobalPageWidth;

                    } else {
                        // Same height fit as the centred branch, but the whole leftover width
                        // becomes the padding instead of half of it.
                        double newPageHeight = _bounds.size.height; // the page height takes the whole height of the
                        // parent
                        _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int) (newPageHeight),
                                false);
                        _screenFitScale = 1.0 * newPageHeight / firstPageHeight;
                        double newFirstPageWidth = _screenFitScale * firstPageWidth;
                        _pageVerticalPadding = 0.0f;
                        _pageHorizontalPadding = _parentBounds.size.width - newFirstPageWidth;
                        double newGlobalPageWidth = _screenFitScale * ((Spread) _currentPage).getSize().width + 2
                                * _pageHorizontalPadding;
                        _bounds.size.height = newPageHeight;
                        _bounds.size.width = newGlobalPageWidth;
                    }
                }
            }
            _scrollLimit.origin.x = _bounds.origin.x;
            _scrollLimit.origin.y = _bounds.origin.y;
            _scrollLimit.size.width = _bounds.size.width;
            _scrollLimit.size.height = _bounds.size.height;
        }

    }

    /**
     * Computes the padding for the display mode {@link Constants.PageDisplay#PageDisplayFill}. The page should cover the
     * whole canvas given by it's parent bounds.
     *
     * @param pageBounds
     *            the {@link Page} to be used to calculate the padding.
     * @param containerBounds
     *            the container {@link Constants.Rect}.
     * @param withScroll
     *            <code>true</code> if the scroll should be activated.
     */
    protected void computePaddingDisplayFill(Constants.Rect pageBounds, Constants.Rect containerBounds, boolean withScroll) {
        // Scales the page to cover the container and lets the other axis overflow. Example:
        // container 800x1000 (ratio 0.8) and page 1000x1000 (ratio 1.0): 0.8 is not above 1.0, so
        // the page is fitted to the height at scale 1 and is 200 wider than the container.
        // Best-layout bands are then added, the alignment moves the origin within the overflow,
        // and the scroll limit is set.
        if (containerBounds.size.width != 0) {
            double paddingV = 0;
            double paddingH = 0.0f;
            _verticalScrollPadding = 0;
            _horizontalScrollPadding = 0.f;
            boolean isHightest = false;

            double pageWidth = pageBounds.size.width;
            double pageHeight = pageBounds.size.height;
            double containerWidth = containerBounds.size.width;
            double containerHeight = containerBounds.size.height;

            // Without best layout the page padding is reset here; with it, the padding already
            // holds the letterbox values from the best-layout pass and is kept.
            if (!_currentPage.getReaderSettings().isFitInBestLayout()) {
                _pageVerticalPadding = 0.0f;
                _pageHorizontalPadding = 0.0f;
            }

            double newPageWidth;
            double newPageHeight;
            _bounds.origin.x = 0;
            _bounds.origin.y = 0;

            _screenFitScale = 1.0;

            // Fits the height when the container is not wider in aspect than the page, except when
            // the ratios are equal and horizontal bands are drawn; that equal case fits the width
            // instead.
            if (!(containerBounds.size.width / containerBounds.size.height > pageWidth / pageHeight)
                    && ((containerBounds.size.width / containerBounds.size.height != pageWidth / pageHeight) || !_enableHorizontalPaddingDraw)) {
                newPageHeight = containerHeight;
                _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int) (newPageHeight), false);
                _screenFitScale = newPageHeight / pageHeight;
                newPageWidth = _screenFitScale * pageWidth;
                _bounds.size.width = newPageWidth;
                _scrollLimit.size.height = Math.round(_bounds.size.height);
                _scrollLimit.size.width = Math.round(containerWidth);
            } else {
                newPageWidth = containerWidth;
                isHightest = true;
                _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) (newPageWidth), false);
                _screenFitScale = newPageWidth / pageWidth;
                newPageHeight = _screenFitScale * pageHeight;
                _bounds.size.height = newPageHeight;
                _scrollLimit.size.height = Math.round(containerHeight);
                _scrollLimit.size.width = Math.round(_bounds.size.width);
            }

            if (containerBounds.size.width / containerBounds.size.height == pageWidth / pageHeight) {
                if (_enableHorizontalPaddingDraw || isHightest) {
                    _bounds.size.width = _parentBounds.size.width;
                } else {
                    _bounds.size.height = _parentBounds.size.height;
                }
            }

            _isFilled = true;
            // When the container is wider in aspect than the page and vertical bands are drawn,
            // the band height is added to the page height. If that exceeds the parent, the band
            // becomes scroll padding. Otherwise the page is fill-smaller, and its fill padding, at
            // most 0 here, combines with the band.
            if (_enableVerticalPaddingDraw && containerBounds.size.width / containerBounds.size.height > pageWidth / pageHeight) {
                newPageHeight += _bestLayoutVerticalPadding;
                if (newPageHeight > _parentBounds.size.height) {
                    _verticalScrollPadding = _bestLayoutVerticalPadding;
                    paddingV = _verticalScrollPadding / 2.0;
                } else {
                    _isFillSmaller = true;
                    _pageVerticalFillPadding = (newPageHeight - _parentBounds.size.height) / 2;
                    paddingV = _bestLayoutVerticalPadding + _pageVerticalFillPadding;
                    _verticalScrollPadding = paddingV;
                    _initVerticalScrollPadding = _verticalScrollPadding;
                }
                _bounds.size.height += _verticalScrollPadding;
                if (!withScroll) {
                    _scrollLimit.size.height = 2 * _verticalScrollPadding + containerHeight;
                }
            } else if (_enableHorizontalPaddingDraw && containerBounds.size.width / containerBounds.size.height < pageWidth / pageHeight) {
                newPageWidth += _bestLayoutHorizontalPadding;
                if (newPageWidth > _parentBounds.size.width) {
                    _horizontalScrollPadding = _bestLayoutHorizontalPadding;
                    paddingH = _horizontalScrollPadding / 2;
                } else {
                    _isFillSmaller = true;
                    _pageHorizontalFillPadding = (newPageWidth - _parentBounds.size.width) / 2;
                    paddingH = _bestLayoutHorizontalPadding + _pageHorizontalFillPadding;
                    _horizontalScrollPadding = paddingH;
                    _initHorizontalScrollPadding = _horizontalScrollPadding;
                }
                _bounds.size.width += _horizontalScrollPadding;
                if (!withScroll) {
                    _scrollLimit.size.width = 2 * _horizontalScrollPadding + containerWidth;
                }
            } else if (_enableVerticalPaddingDraw || _enableHorizontalPaddingDraw) {
                // Equal aspect ratios with bands enabled add no fill padding;
                // getBoundsLimitWithoutPadding reads this flag.
                _disableFillPadding = true;
            }

            // Each alignment value moves the origin by all or half of the overflow on one or both
            // axes, plus half the scroll padding. Any other value leaves the origin at 0,0.
            // Example: 200 of horizontal overflow with half applied gives origin.x -100.
            int pageAlignement = _currentPage.getAlignmentPosition();
            switch (pageAlignement) {
                case 1:
                    _bounds.origin.x = -(newPageWidth - containerWidth) / 2 + paddingH;
                    break;
                case 2:
                    _bounds.origin.x = -(newPageWidth - containerWidth) + paddingH;

                    break;
                case 3:
                    _bounds.origin.y = -(newPageHeight - containerHeight) / 2 + paddingV;

                    break;
                case 4:
                    _bounds.origin.x = -(newPageWidth - containerWidth) / 2 + paddingH;
                    _bounds.origin.y = -(newPageHeight - containerHeight) / 2 + paddingV;

                    break;
                case 5:
                    _bounds.origin.x = -(newPageWidth - containerWidth) + paddingH;
                    _bounds.origin.y = -(newPageHeight - containerHeight) / 2 + paddingV;

                    break;
                case 6:
                    _bounds.origin.y = -(newPageHeight - containerHeight) + paddingV;

                    break;
                case 7:
                    _bounds.origin.x = -(newPageWidth - containerWidth) / 2 + paddingH;
                    _bounds.origin.y = -(newPageHeight - containerHeight) + paddingV;

                    break;
                case 8:
                    _bounds.origin.x = -(newPageWidth - containerWidth) + paddingH;
                    _bounds.origin.y = -(newPageHeight - containerHeight) + paddingV;

                    break;
                default:
                    break;
            }
            _scrollLimit.origin.x = Math.round(_bounds.origin.x);
            _scrollLimit.origin.y = Math.round(_bounds.origin.y);

            // With scrolling the limit starts at 0,0 and covers the bounds plus scroll padding.
            // Without it, the limit keeps the aligned origin and the sizes set above.
            if (withScroll) {
                _scrollLimit.origin.x = 0;
                _scrollLimit.origin.y = 0;
                _scrollLimit.size.width = Math.round(_bounds.size.width + _horizontalScrollPadding);
                _scrollLimit.size.height = Math.round(_bounds.size.height + _verticalScrollPadding);

            }
        }

    }

    public boolean isEnablePaddingDraw() {
        return _enableHorizontalPaddingDraw || _enableVerticalPaddingDraw;
    }

    public boolean isEnableVerticalPaddingDraw() {
        return _enableVerticalPaddingDraw;
    }

    public boolean isEnableHorizontalPaddingDraw() {
        return _enableHorizontalPaddingDraw;
    }

    /**
     * Computes the padding for the display mode {@link Constants.PageDisplay#PageDisplayFit}. The page should fit the
     * canvas.
     *
     * @param pageBounds
     *            the {@link Page} to be used to calculate the padding.
     * @param containerBounds
     *            the container {@link Constants.Rect}.
     */
    protected Constants.Rect computePaddingDisplayFit(Constants.Rect pageBounds, Constants.Rect containerBounds) {
        // Letterboxes the page into the container. When the container is wider in aspect, the page
        // fits the height and half the leftover width is added to the horizontal padding on each
        // side; otherwise the same happens vertically. Example: container 1000x800 and page
        // 600x800 give scale 1, width 600 and 200 more padding. Padding is added with += so a
        // best-layout pass and the page pass build on each other. Returns the fitted size, or the
        // container unchanged when the bounds width is 0.
        if (_bounds.size.width != 0) {

            Constants.Rect result = new Constants.Rect();

            double pageWidth = pageBounds.size.width;
            double pageHeight = pageBounds.size.height;

            double newPageHeight;
            double newPageWidth;
            _screenFitScale = 1.0;

            if ((containerBounds.size.width / containerBounds.size.height > pageWidth / pageHeight)) {
                newPageHeight = containerBounds.size.height;
                _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int) (newPageHeight), false);
                _screenFitScale = newPageHeight / pageHeight;
                newPageWidth = _screenFitScale * pageWidth;
                _pageHorizontalPadding += (containerBounds.size.width - newPageWidth) / 2.0;
                // Only the best-layout pass records the band size and turns band drawing on for
                // that axis; the initial copies feed the zoom calculations.
                if (_isFited) {
                    _enableHorizontalPaddingDraw = true;
                    _bestLayoutHorizontalPadding = _pageHorizontalPadding;
                    _initBestLayoutHorizontalPadding = _bestLayoutHorizontalPadding;
                }
            } else {
                newPageWidth = containerBounds.size.width;

                _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) (newPageWidth), false);

                _screenFitScale = newPageWidth / pageWidth;
                newPageHeight = _screenFitScale * pageHeight;
                _pageVerticalPadding += (containerBounds.size.height - newPageHeight) / 2.0;
                if (_isFited) {
                    _enableVerticalPaddingDraw = true;
                    _bestLayoutVerticalPadding = _pageVerticalPadding;
                    _initBestLayoutVerticalPadding = _pageVerticalPadding;
                }
            }
            result.size.height = newPageHeight;
            result.size.width = newPageWidth;

            _scrollLimit.origin.x = 0;
            _scrollLimit.origin.y = 0;
            _scrollLimit.size.width = Math.round(_bounds.size.width);
            _scrollLimit.size.height = Math.round(_bounds.size.height);

            _isFited = false;
            containerBounds = result;
        }
        return containerBounds;

    }

    private Point _screenSize;


    /**
     * Update the bounds of this {@link LayoutContainer}.
     */
    public void updateBounds() {
        // Pushes _bounds into the layout margins and size, rounding to whole pixels. The visible
        // rectangle is the part of the content, padding excluded, inside the parent. Example:
        // origin.x -300 with padding-left 100 gives a visible x of 200. Layout is requested
        // directly on the main thread; from any other thread it is posted to the main handler.
        int x = (int) Math.round(_bounds.origin.x);
        int y = (int) Math.round(_bounds.origin.y);
        int width = (int) Math.round(_bounds.size.width);
        int height = (int) Math.round(_bounds.size.height);

        LayoutParams layoutParams = (LayoutParams) getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.setMargins(x, y, 0, 0);

        _visibleRect.origin.x = Math.max(0, -_bounds.origin.x - getPaddingLeft());
        _visibleRect.origin.y = Math.max(0, -_bounds.origin.y - getPaddingTop());
        _visibleRect.size.width = Math.min(_parentBounds.size.width, getBoundsWithoutPadding().size.width);
        _visibleRect.size.height = Math.min(_parentBounds.size.height, getBoundsWithoutPadding().size.height);

        int layoutElementsSize = _layoutElements.size();
        for (int i = 0; i < layoutElementsSize; i++) {
            LayoutElement<?> layoutElement = _layoutElements.get(i);
            layoutElement.onParentVisibleRectChange(_visibleRect, _parentBounds);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            applyPadding();
            requestLayout();
        } else
        {
            _safeHandler.post(requestLayoutRunnable);
        }

        onBoundsUpdated();
    }

    /**
     * Posted by updateBounds when it runs off the main thread, so padding and layout requests
     * always run on the main thread.
     */
    private Runnable requestLayoutRunnable = new Runnable() {

        @Override
        public void run() {
            applyPadding();
            requestLayout();
        }
    };

    /**
     * Runs after every bounds change. Once the page is Loaded, the parent must be a
     * LayoutPagerPage so it can check its markers.
     */
    protected void onBoundsUpdated() {
        if (_stateType == ILayoutPager.ComponentStateType.Loaded) {
            ((LayoutPagerPage) getParent()).checkMarkers();
        }
    }

    /**
     * Function used to detect any {@link ReadingMotion}.
     *
     * @param type
     *            the {@link ITouchEventWell.GestureType} corresponding to this update.
     */

    public void endGesture(ITouchEventWell.GestureType type) {
        // Taps never trigger reading-motion detection. Other gestures trigger it only when zoomed
        // away from the original size and no reading-motion navigation is running. The end event
        // is sent in all cases, with no direction.
        if (!type.equals(ITouchEventWell.GestureType.SingleTapUp)){
            if(!ReadingMotionNavigator.getInstance().isRunning())
                if (_isOriginalSize == false)
                    detectReadingMotion();
        }

        performCatchEndGesture(type, null);
    }

    protected void detectReadingMotion() {
        // The current view padding is passed as an offset so the detector can map page coordinates
        // into view coordinates.
        Constants.Rect boundsWithoutPadding = getBoundsWithoutPadding();
        _paddingForRMRecycle.width = getPaddingLeft();
        _paddingForRMRecycle.height = getPaddingTop();
        _RMDetector.detectReadingMotion(this, boundsWithoutPadding, _parentBounds, _paddingForRMRecycle);
    }

    /**
     * Starts the snap animation when needed.
     */
    public void touchUp() {
        // Starts a snap only when none is already running, so repeated touch-up events do not
        // restart the animation.
        if (!_animationsManager.animationIsAlreadySnapping() && animationShouldSnap()) {
            _animationsManager.stopAnimationSnap();
            _animationsManager.startAnimationSnap(0, 0, null);
        }
    }

    public void touchUp(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        if (!_animationsManager.animationIsAlreadySnapping() && animationShouldSnap()) {
            _animationsManager.stopAnimationSnap();
            _animationsManager.startAnimationSnap(0, 0, direction);
        }
    }

    /**
     * Defines if the snap animation should start.
     *
     * @return <code>true</code> if the snap animation should start.
     */
    public boolean animationShouldSnap() {
        // Snaps only for spreads when snapping is on in the settings and allowed by the layout,
        // the page is not zoomed, the position is more than 1 px away from the current page's
        // start, and the exception below does not apply. Example for that exception: page start 0,
        // width 1200 in a parent 800 wide, origin -100; 0 ≤ 100 and -100 + 0 + 1200 = 1100 ≥ 800,
        // so no snap.
        if (_currentPage instanceof Spread) {
            int currentPageIndex = getCurrentPageIndexInSpread();

            boolean snapIsOn = _currentPage.getReaderSettings().isSnapActivated() && _spreadCanSnap && !isScaled();

            // We need to know if to start the snap animation, the _bounds.origin.x is different enough compared to
            // the
            // page position (test > 1 to avoid floating inaccuracy)
            // (ex: we could be in page 2 an the bounds to x = -524 instead of x = -524.45698546854868) but the
            // difference is not significant enough
            double pagePosition = ((Spread) _currentPage).getXPositionForPage(currentPageIndex) * _screenFitScale;
            double currentPosition = -getBounds().origin.x;
            boolean coordsNeedToChange = (Math.abs(pagePosition - (currentPosition)) > 1);

            // New snap behaviour if bounds are good
            boolean needToFlingCurrentPage = true;
            Constants.Rect bounds = getBounds();
            Constants.Rect parentBounds = getParentBounds();
            Page pageModel = getPageModel();
            double screenFitScale = getScreenFitScale();
            // Case of the last page, if the page is bigger than the parent bounds, then only snap if the right side of
            // the
            // parent bounds is bigger than the posX 0 of the pageModel + the width of the page (otherwise there is a
            // blank
            // space between the right of the parent and the left of the page)
            if (pagePosition <= -bounds.origin.x && currentPageIndex < ((Spread) pageModel).getPages().size()) {
                Page currentPage = ((Spread) pageModel).getPages().get(currentPageIndex);
                double pageWidth = currentPage.getSize().width * screenFitScale;
                if (pageWidth > parentBounds.size.width
                        && Math.round(bounds.origin.x + pagePosition + pageWidth) >= parentBounds.size.width) {
                    needToFlingCurrentPage = false;
                }
            }

            if (snapIsOn && coordsNeedToChange && needToFlingCurrentPage)
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * Defines if this {@link LayoutContainer} is scaled.
     */
    public boolean isScaled() {
        // Strictly above 1, so zoomed-out states count as not scaled.
        return _scale > 1;
    }

    /**
     * Defines if the current {@link Spread} can snap.
     *
     * @return <code>true</code> if a snap is possible.
     */
    public boolean currentSpreadCanSnap() {
        return _spreadCanSnap;
    }

    /**
     * Function used to know if the current page is composed of multiple page.
     */
    public boolean isSpreadWithMultiplePage() {
        int nbPage = 1;
        if (_currentPage instanceof Spread) {
            Spread spread = (Spread) _currentPage;
            nbPage = spread.getPages().size();
        }
        return nbPage <= 1 ? false : true;
    }

    /**
     * Returns the relative {@link Constants.Rect} corresponding to {@link #_currentPage} in a {@link Spread}.
     *
     * @return the relative {@link Constants.Rect} corresponding to the current {@link #_currentPage}.
     */
    public Constants.Rect getRelativeCurrentPageBoundsInSpread() {
        return getRelativePageBoundsInSpread(getCurrentPageIndexInSpread());
    }

    /**
     * Returns the relative {@link Constants.Rect} for a {@link Page} corresponding to the <code>pageIndexInSpread</code>
     * index in a {@link Spread}.
     *
     * @param pageIndexInSpread
     *            the page index.
     * @return the corresponding {@link Constants.Rect}.
     */
    public Constants.Rect getRelativePageBoundsInSpread(int pageIndexInSpread) {
        // Returns the page's rectangle as fractions of the spread. Example: spread width 1200 with
        // page 2 at x 600 and 600 wide gives origin.x 0.5 and width 0.5. Outside portrait, for
        // non-spreads, or for an index outside the spread, the whole rectangle 0,0,1,1 is
        // returned.
        Constants.Rect relativeBounds = new Constants.Rect(0.0, 0.0, 1.0, 1.0);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && _currentPage instanceof Spread) {
            Spread spread = (Spread) _currentPage;
            Page targetedPageInSpread = getPageModelInSpread(pageIndexInSpread);

            int targetedPageIndexInSpread = spread.getPages().indexOf(targetedPageInSpread);
            if (targetedPageIndexInSpread != -1) {
                relativeBounds.origin.x = spread.getXPositionForPage(targetedPageIndexInSpread)
                        / _currentPage.getSize().width;
                relativeBounds.size.width = targetedPageInSpread.getSize().width / spread.getSize().width;
                relativeBounds.size.height = targetedPageInSpread.getSize().height / spread.getSize().height;
            }
        }

        return relativeBounds;
    }

    /**
     * Returns the current {@link Page} of a {@link Spread}.
     *
     * @param pageIndexInSpread
     *            the index of the page in the current {@link Spread}.
     * @return the corresponding {@link Page}.
     */
    public Page getPageModelInSpread(int pageIndexInSpread) {
        // Out-of-range indexes, landscape orientation and non-spread pages return the current page
        // itself.
        Page page = _currentPage;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && _currentPage instanceof Spread) {
            Spread spread = (Spread) _currentPage;
            if (pageIndexInSpread >= 0 && pageIndexInSpread < spread.getPages().size()) {
                page = spread.getPages().get(pageIndexInSpread);
            }
        }

        return page;
    }

    /**
     * Returns the index of the page of the {@link Spread} which contains the middle of the parent bounds.
     *
     * @return the page index in the current {@link Spread}.
     */
    public int getCurrentPageIndexInSpread() {
        // Lays the pages side by side from the content's left edge at fit times zoom and returns
        // the one containing the parent's center; if none contains it, 0. Example: origin.x -700,
        // both scales 1, pages 600 wide and parent 800x1000 with center 400: page 0 spans -700 to
        // -100 and page 1 spans -100 to 500, so 1.
        int currentPageIndexInSpread = 0;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && _currentPage instanceof Spread) {
            Spread spread = (Spread) _currentPage;

            double pageOffset = getBoundsWithoutPadding().origin.x;
            Constants.Point middle = new Constants.Point(_parentBounds.size.width / 2.0, _parentBounds.size.height / 2.0);
            double scale = getScreenFitScale() * getScale();

            int pageIndex = 0;
            for (Page pageInSpread : spread.getPages()) {
                Constants.Rect pageBounds = new Constants.Rect(pageOffset, _pageVerticalPadding, pageInSpread.getSize().width * scale,
                        pageInSpread.getSize().height * scale);
                if (pageBounds.contains(middle)) {
                    currentPageIndexInSpread = pageIndex;
                }
                pageOffset += pageBounds.size.width;

                pageIndex++;
            }
        }

        return currentPageIndexInSpread;
    }

    /**
     * Spread page index chosen by preload, load, changePage, goToPage and gesture ends; read
     * through getCurrentPageIndex.
     */
    private int _currentPageIndex;

    /**
     * Stop the tiling of any {@link LEPDF} inside this {@link LayoutContainer}.
     */
    public void stopPDFTile() {
        int layoutElementsSize = _layoutElements.size();
        for (int i = 0; i < layoutElementsSize; i++) {
            LayoutElement<?> layoutElement = _layoutElements.get(i);
            if (layoutElement instanceof LEPDF) {
                ((LEPDF) layoutElement).stopTile();
            }
        }
    }

    /**
     * Resume any {@link LEPDF} tile inside this {@link LayoutContainer}.
     */
    public void resumePDFTile() {
        int layoutElementsSize = _layoutElements.size();
        for (int i = 0; i < layoutElementsSize; i++) {
            LayoutElement<?> layoutElement = _layoutElements.get(i);
            if (layoutElement instanceof LEPDF) {
                ((LEPDF) layoutElement).resumeTile();
            }
        }
    }

    public void enablePDFFastRender(boolean enable) {
        int layoutElementsSize = _layoutElements.size();
        for (int i = 0; i < layoutElementsSize; i++) {
            LayoutElement<?> layoutElement = _layoutElements.get(i);
            if (layoutElement instanceof LEPDF) {
                ((LEPDF) layoutElement).enableFastRender(enable);
            }
        }
    }

    /**
     * Asks each PDF element to pre-render a zone. A non-null zone is copied, intersected with the
     * element's bounds and shifted by the intersected x so it is in the element's own coordinates.
     * A result with zero width and height becomes null. A null zone is passed through as null.
     */
    public void preloadPDFTiles(Constants.Rect destinationZone) {

        int layoutElementsSize = _layoutElements.size();
        for (int i = 0; i < layoutElementsSize; i++) {
            LayoutElement<?> layoutElement = _layoutElements.get(i);
            if (layoutElement instanceof LEPDF) {
                Constants.Rect leZone;
                if (destinationZone != null) {
                    leZone = new Constants.Rect(destinationZone);
                    Constants.Rect pageBounds = ((LEPDF) layoutElement).getBounds();
                    pageBounds.intersect(leZone);
                    leZone.origin.x -= pageBounds.origin.x;
                    if (leZone.size.width == 0 && leZone.size.height == 0)
                        leZone = null;
                } else {
                    leZone = destinationZone;
                }

                ((LEPDF) layoutElement).preloadRect(leZone);
            }
        }
    }

    /**
     * The page rectangle is the view origin with the content size, and the view padding goes in as
     * an offset so the detector can map the touch point.
     */
    public String getSceneId(Constants.Point p) {
        String sceneId = null;

        if (_RMDetector != null) {
            Constants.Rect pageRect = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, getContentWidth(), getContentHeight());
            sceneId = _RMDetector.detectSceneId(this, pageRect, p,
                    new Constants.Size(getPaddingLeft(), getPaddingTop()));
        }

        return sceneId;
    }

    public boolean isAvailableReadingMotion(Constants.Point p) {
        boolean isHandledRM = false;

        if (_RMDetector != null) {
            Constants.Rect pageRect = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, getContentWidth(), getContentHeight());
            isHandledRM = _RMDetector.detectReadingMotion(this, pageRect, p,
                    new Constants.Size(getPaddingLeft(), getPaddingTop()));
        }

        return isHandledRM;
    }

    public ReadingMotion getReadingMotion(Constants.Point p) {
        ReadingMotion res = null;

        if (_RMDetector != null) {
            Constants.Rect pageRect = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, getContentWidth(), getContentHeight());
            res = _RMDetector.getReadingMotion(this, pageRect, p,
                    new Constants.Size(getPaddingLeft(), getPaddingTop()));
        }

        return res;
    }

    /**
     * Adds a {@link #_onCatchEventWellListeners} to this {@link LayoutContainer}.
     *
     * @param listener
     *            the {@link OnCatchEventWellListener} to be added.
     */
    public void addOnCatchEventWellListener(OnCatchEventWellListener listener) {
        _onCatchEventWellListeners.add(listener);
    }

    /**
     * Removes a {@link #_onCatchEventWellListeners} from this {@link LayoutContainer}.
     *
     * @param listener
     *            the {@link OnCatchEventWellListener} to be removed.
     */
    public void removeOnEventWellListener(OnCatchEventWellListener listener) {
        _onCatchEventWellListeners.remove(listener);
    }

    /**
     * Notifies the {@link OnCatchEventWellListener} that a gesture began.
     *
     * @param type
     *            the type of the {@link ITouchEventWell.GestureType}.
     * @param direction
     *            the {@link ITouchEventWell.GestureDirection} to be made.
     * @param p
     *            the origin point of the gesture.
     */
    public void performCatchBeginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point p) {
        // Local listeners are told first, then the global listeners through
        // DispatchListenersManager.
        for (OnCatchEventWellListener listener : _onCatchEventWellListeners) {
            listener.onCatchBeginGesture(this, type, direction, p);
        }

        DispatchListenersManager.getInstance().perform(_onCatchBeginGestureEvent, this, type, direction, p);
    }

    /**
     * Notifies the {@link OnCatchEventWellListener} that a gesture ended.
     *
     * @param type
     *            the type of the {@link ITouchEventWell.GestureType}.
     * @param direction
     *            the {@link ITouchEventWell.GestureDirection} to be made.
     */
    public void performCatchEndGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction) {
        // After flings and scrolls the spread page index is recomputed and reported, even when it
        // is unchanged.
        for (OnCatchEventWellListener listener : _onCatchEventWellListeners) {
            listener.onCatchEndGesture(this, type, direction);
        }

        DispatchListenersManager.getInstance().perform(_onCatchEndGestureEvent, this, type, direction);

        if (type == ITouchEventWell.GestureType.Fling || type == ITouchEventWell.GestureType.ScrollHorizontal
                || type == ITouchEventWell.GestureType.ScrollVertical) {
            _currentPageIndex = getCurrentPageIndexInSpread();

            notifyPageIndexChangeListener(_currentPageIndex);
        }
    }

    /**
     * Sets a {@link OnPageSizeListener} to this {@link LayoutContainer}.
     *
     * @param listener
     *            the listener to be set.
     */
    public void setOnPageSizeListener(OnPageSizeListener listener) {
        _onPageSizeListener = listener;
    }

    /**
     * Performs the given {@link Constants.Rect} on the provided {@link OnPageSizeListener} for this
     * {@link LayoutContainer}.
     *
     * @param isOriginalSize
     *            the flag defining if this {@link LayoutContainer} bounds corresponds to its real size. Can be different
     *            according to the scale needed.
     * @param bounds
     *            the {@link Constants.Rect} to be set.
     */
    public void performPageSizeChanged(boolean isOriginalSize, Constants.Rect bounds) {
        if (_onPageSizeListener != null) {
            _onPageSizeListener.onPageSizeChanged(isOriginalSize, bounds);
        }
    }

    /**
     * Adds a {@link LayoutContainer.OnLoadingListener} to {@link #_onLoadingListener}.
     *
     * @param listener
     *            the listener to be added.
     */
    public void addOnLoadingListener(OnLoadingListener listener) {
        // Duplicates are ignored. The same list monitor guards the notification loops, so
        // listeners added or removed from other threads do not disturb an ongoing notification.
        synchronized (_onLoadingListener) {
            if (_onLoadingListener.contains(listener) == false) {
                _onLoadingListener.add(listener);
            }
        }

    }

    /**
     * Remove all the listeners in {@link #_onLoadingListener}.
     */
    public void removeAllOnLoadingListener() {
        synchronized (_onLoadingListener) {
            _onLoadingListener.clear();
        }
    }

    /**
     * Removes the corresponding loading listener to this {@link LayoutContainer}.
     *
     * @param listener
     *            the listener to be removed.
     */
    public void removeOnLoadingListener(OnLoadingListener listener) {
        synchronized (_onLoadingListener) {
            _onLoadingListener.remove(listener);
        }
    }

    /**
     * Notify all the {@link OnLoadingListener} that the {@link LayoutElement} has been created.
     *
     * @param layoutElements
     *            the {@link LayoutElement}.
     */
    protected void performFinishedLECreated(final List<LayoutElement<?>> layoutElements) {
        // The raw List cast matches the listener signature, whose element type differs in its
        // generic form. Local listeners are told first, then the global ones.
        synchronized (_onLoadingListener) {
            for (final OnLoadingListener listener : _onLoadingListener) {
                listener.onFinishedLECreated(this, (List) layoutElements);
            }
        }

        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {

            @Override
            public void dispatch(OnLoadingListener listener) {
                listener.onFinishedLECreated(LayoutContainer.this, (List) layoutElements);
            }
        });
    }

    /**
     * Notify all the {@link OnLoadingListener} that the {@link LayoutElement} has been loaded.
     *
     * @param layoutElements
     *            the {@link LayoutElement}.
     */
    protected void performFinishedLELoading(final List<LayoutElement<?>> layoutElements) {
        synchronized (_onLoadingListener) {
            for (final OnLoadingListener listener : _onLoadingListener) {
                listener.onFinishedLELoading(this, (List) layoutElements);
            }
        }

        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {

            @Override
            public void dispatch(OnLoadingListener listener) {
                listener.onFinishedLELoading(LayoutContainer.this, (List) layoutElements);
            }
        });

        // Set only after every listener has been told.
        _isLELoaded = true;

    }

    /**
     * Notify all the {@link OnLoadingListener} that the {@link LayoutContainer} has been unloaded.
     */
    protected void performFinishedUnloading() {
        synchronized (_onLoadingListener) {
            for (OnLoadingListener listener : _onLoadingListener) {
                listener.onFinishedUnloading(this);
            }
        }

        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {

            @Override
            public void dispatch(OnLoadingListener listener) {
                listener.onFinishedUnloading(LayoutContainer.this);
            }
        });
    }

    /**
     * Notify all the {@link OnLoadingListener} that the {@link LayoutContainer} has been preloaded.
     */
    protected void performFinishedPreloading() {
        synchronized (_onLoadingListener) {
            for (OnLoadingListener listener : _onLoadingListener) {
                listener.onFinishedPreloading(this);
            }
        }

        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {

            @Override
            public void dispatch(OnLoadingListener listener) {
                listener.onFinishedPreloading(LayoutContainer.this);
            }
        });
    }

    /**
     * Notify all the {@link OnLoadingListener} that the {@link LayoutContainer} has been finished loaded.
     */
    protected void performFinishedLoading() {
        synchronized (_onLoadingListener) {
            for (OnLoadingListener listener : _onLoadingListener) {
                listener.onFinishedLoading(this);
            }
        }

        DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {

            @Override
            public void dispatch(OnLoadingListener listener) {
                listener.onFinishedLoading(LayoutContainer.this);
            }
        });
    }

    @Override
    public void onLoadingEnd(SyncLoadLayoutElement<?> sender) {
        decrPDFLoadedSync();
    }

    /**
     * Each decrement pairs with an earlier incrLoadedSync. Reaching 0 wakes a thread blocked in
     * waitLELoadedSync.
     */
    public void decrPDFLoadedSync() {
        synchronized (_lockSyncLoading) {
            _nbrLESyncLoading--;
            if (_nbrLESyncLoading == 0) {
                _lockSyncLoading.notify();
            }
        }
    }

    public void incrLoadedSync() {
        synchronized (_lockSyncLoading) {
            _nbrLESyncLoading++;
        }
    }

    /**
     * Wait {@link LayoutElement} loading.
     */
    public boolean waitLELoadedSync(int timeoutMillis) {
        // Blocks until the synchronous-load counter reaches 0 or the timeout passes. A delayed
        // runnable posted to _safeHandler wakes the waiter at the deadline, and the elapsed time
        // is then compared. Example: timeout 2000 and a wake-up at 2001 ms set timedOut and end
        // the loop. A timeout only logs and still returns true; only an interrupt returns false. A
        // timeout of 0 or less does not wait at all.
        boolean notInterrupted = true;
        boolean timedOut = false;

        if (timeoutMillis > 0) {
            final long startTime = System.currentTimeMillis();

            Runnable timeOutNotify = new Runnable() {

                @Override
                public void run() {
                    synchronized (_lockSyncLoading) {
                        _lockSyncLoading.notify();
                    }
                }
            };

            _safeHandler.postDelayed(timeOutNotify, timeoutMillis);
            try {
                synchronized (_lockSyncLoading) {
                    // The loop re-checks the counter after every wake, so an early notify, or a
                    // decrement that leaves the count above 0, keeps it waiting.
                    while (_nbrLESyncLoading != 0 && !timedOut) {
                        _lockSyncLoading.wait();
                        if (System.currentTimeMillis() - startTime > timeoutMillis) {
                            timedOut = true;
                        } else {
                            timedOut = false;
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.w(LOG_TAG, "waitLELoadedSync interrupted : " + e.toString());
                notInterrupted = false;
            }
        } else {
            timedOut = true;
        }
        if (timedOut) {
            Log.w(LOG_TAG, "waitLELoadedSync Timed Out after " + timeoutMillis + " ms");
        }
        return notInterrupted;
    }

    /**
     * Called by the loader before preloading; resets the counter without waking anyone.
     */
    public void initLELoadedSync() {
        synchronized (_lockSyncLoading) {
            _nbrLESyncLoading = 0;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Reacts to reader-settings changes. Lowering the maximum zoom below the current scale
        // zooms down to the new maximum, a page-display change recomputes the layout, and turning
        // snapping on snaps immediately.
        if (event.getSource() instanceof ReaderSettings) {
            if (event.getPropertyName().equals(ReaderSettings.Properties.ZOOMMAX.toString())) {
                if (_currentPage.getReaderSettings().getZoomMax() < _scale) {
                    setScale(_currentPage.getReaderSettings().getZoomMax());
                }
            } else if (event.getPropertyName().equals(ReaderSettings.Properties.CANZOOM.toString())) {
                // Do nothing
            }

            else if (event.getPropertyName().equals(ReaderSettings.Properties.PAGEDISPLAY.toString())) {
                reinitBounds();
            } else if (event.getPropertyName().equals(ReaderSettings.Properties.SNAPACTIVATED.toString())) {
                if (_currentPage.getReaderSettings().isSnapActivated()) {
                    touchUp();
                }
            }
        }
    }

    public double getPageHorizontalPadding() {
        return _pageHorizontalPadding;
    }

    public double getPageVerticalPadding() {
        return _pageVerticalPadding;
    }

    public boolean isLELoaded() {
        return _isLELoaded;
    }

    /**
     * Defines the bounds which are able to be drawn on.
     */
    protected Constants.Rect _bounds;

    /**
     * Defines the rectangle which limit the scroll.
     */
    private Constants.Rect _scrollLimit;

    /**
     * Rectangle in {@link #_parentBounds} coordinates system. Corresponds to the rectangle which is visible.
     */
    protected Constants.Rect _visibleRect;

    /**
     * Represents the bounds of this {@link LayoutContainer} parent's {@link View}.
     */
    protected Constants.Rect _parentBounds;

    public Constants.Rect getScrollLimit() {
        return _scrollLimit;
    }

    public void setScrollLimit(Constants.Rect scrollLimit) {
        this._scrollLimit = scrollLimit;
    }

    public int getCurrentPageIndex() {
        return _currentPageIndex;
    }

    /**
     * Hidden {@link VideoView}.
     */
    private VideoView _video;

    private boolean _isLongPressEnded;

    /**
     * Notify the {@link OnPageIndexChangeListener}. This one has the page index. This one is corresponding to the
     * current page index.
     *
     * @param index
     *            the page index.
     */
    public void notifyPageIndexChangeListener(int index) {
        // The field is read once into a local so a listener swap during the call cannot cause a
        // null dereference.
        OnPageIndexChangeListener listener = _pageIndexChangeListener;
        if (listener != null) {
            listener.onPageIndexChange(this, index);
        }
    }

    public void setLongPressEnded(boolean b) {
        _isLongPressEnded = b;
    }

    public boolean isLongPressEnded() {
        return _isLongPressEnded;
    }

    @SuppressLint("NewApi")
    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, then the cache band, the letterbox bands and the highlights on
        // top of them. Debug reading-motion zones, when enabled, come last.
        super.draw(canvas);
        drawCache(canvas);
        drawPadding(canvas);
        drawHighlight(canvas);

        if (ReaderEngineConstants.DEBUG_GUIDED_READING) {
            int fillColor = Color.argb(100, 255, 0, 0);
            for (Constants.Rect zone : _debugZone) {
                drawZone(canvas, zone, Color.argb(100, 255, 0, 0), 0);
            }

            // Smart-zoom zones are filled red and smart-reading zones blue; other types keep the
            // colour of the previous motion.
            for (ReadingMotion rm : _currentPage.getReadingMotions()) {
                if (rm.getType().equals(ReadingMotion.TYPE_SMART_ZOOM)) {
                    fillColor = Color.argb(100, 255, 0, 0);
                } else if (rm.getType().equals(ReadingMotion.TYPE_SMART_READING)) {
                    fillColor = Color.argb(100, 0, 0, 255);
                }
                for (ReadingZone rz : rm.getReadingZones()) {
                    drawZone(canvas, rz.getZone(), 0, fillColor);
                }
            }
        }
    }

    /**
     * Highlight rectangles are fractions of the page. They become pixels through the unscaled size
     * captured when the rectangles were set, times the current zoom, plus the scaled padding.
     * Example: x 0.25 on an 800-wide page at scale 1.5 gives 300, plus 40 * 1.5 = 60, so 360.
     */
    private void drawHighlight(Canvas canvas) {
        if (_isSceneHighlightEnabled) {
            _highlightPaint.setAlpha(_alphaHighlight);
            for (Constants.Rect rect : _relativeHighlightRects) {

                int x = (int) (rect.origin.x * _pageOriginalSize.width * _scale);
                int y = (int) (rect.origin.y * _pageOriginalSize.height * _scale);
                int w = (int) (rect.size.width * _pageOriginalSize.width * _scale);
                int h = (int) ((rect.size.height) * _pageOriginalSize.height * _scale);

                x = (int) (x + _pageHorizontalPadding * _scale);
                y = (int) (y + _pageVerticalPadding * _scale);

                canvas.drawRect(x, y, (x + w), (y + h), _highlightPaint);
            }
        }
    }

    /**
     * The bands are offset by minus the view origin so they stay fixed on the parent viewport
     * while the content scrolls. The vertical case paints a top band of best-layout height and a
     * bottom band from below the page container down to the parent's bottom, 2 px further. The
     * horizontal case paints the matching left and right bands.
     */
    private void drawPadding(Canvas canvas) {
        if (_enableVerticalPaddingDraw) {
            canvas.drawRect((float) (-_bounds.origin.x), (float) (-_bounds.origin.y), (float) (-_bounds.origin.x + _bounds.size.width),
                    (float) (-_bounds.origin.y + _bestLayoutVerticalPadding), _paddingPaint);
            canvas.drawRect((float) (-_bounds.origin.x),
                    Math.round((-_bounds.origin.y + Math.round(_pageContainer.size.height) + _bestLayoutVerticalPadding)),
                    (float) (-_bounds.origin.x + _bounds.size.width), 2f + (float) (-_bounds.origin.y + _parentBounds.size.height),
                    _paddingPaint);
        } else if (_enableHorizontalPaddingDraw) {
            canvas.drawRect((float) (-_bounds.origin.x), (float) (-_bounds.origin.y),
                    (float) (-_bounds.origin.x + _bestLayoutHorizontalPadding), (float) (-_bounds.origin.y + _bounds.size.height),
                    _paddingPaint);
            canvas.drawRect(Math.round((-_bounds.origin.x + Math.round(_pageContainer.size.width) + _bestLayoutHorizontalPadding)),
                    (float) (-_bounds.origin.y), (float) (-_bounds.origin.x + _parentBounds.size.width),
                    (float) (-_bounds.origin.y + _bounds.size.height), _paddingPaint);
        }
    }

    private Paint _paintFillDebug;

    /**
     * Only in the centred smart-fit spread layout with the page overlay enabled and content wider
     * than the screen. At the original size an opaque band is drawn near the left or right edge
     * depending on how far the view has scrolled, and its rectangle is recorded. Once zoomed, the
     * recorded band is redrawn shifted by the scroll, while the fade animation lowers its alpha.
     */
    private void drawCache(Canvas canvas) {
        if (_isPageOverlayEnabled && _enableCache && _contentWidth > _screenSize.x) {

           int y = (int) _bounds.origin.y;

            int h = (int) _bounds.size.height;

            if (_isOriginalSize) {
                _cachePaint.setAlpha(255);
                if(Math.round(Math.abs(_bounds.origin.x)) <= getPaddingLeft()) {
                    int x = (int) (getPaddingRight() + _contentWidth / 2 + (Math.abs(_bounds.origin.x)) * 2);
                    int w = getPaddingLeft() + 20;
                    canvas.drawRect(x, y, x + w, y + h, _cachePaint);
                    _cacheRect.set(x, y, x + w, y + h);
                } else if(Math.round(Math.abs(_bounds.origin.x)) >= Math.round(Math.abs( _contentWidth / 2)) - getPaddingRight()){
                    int x = (int) (Math.round(Math.abs(_bounds.origin.x)));
                    int w = (int) (getPaddingRight() - Math.round(Math.abs(_contentWidth / 2 - Math.abs(_bounds.origin.x))));
                    canvas.drawRect(x, y, x + w, y + h, _cachePaint);
                    _cacheRect.set(x, y, x + w, y + h);
                }

            }
            else{

                int deltaX = (int) Math.abs(_bounds.origin.x);
                if (Math.round(Math.abs(_bounds.origin.x)) < Math.round(Math.abs(_contentWidth / 4))){
                    canvas.drawRect(_cacheRect.left + deltaX, y, _cacheRect.right + deltaX, y + h, _cachePaint);
                } else if (Math.round(Math.abs(_bounds.origin.x)) > Math.round(Math.abs(_contentWidth / 4))){

                    canvas.drawRect(deltaX, y, (_cacheRect.right - _cacheRect.left) + deltaX, y + h, _cachePaint);
                }
            }
        }
    }
    /**
     * Alpha goes back to fully opaque before the fade starts, so every zoom-in begins from an
     * opaque band.
     */
    private void startCacheFadeOut() {
        _cachePaint.setAlpha(255);
        _animationFadeOut.startAnimation();
    }

    /**
     * Set the alpha value of the highlight
     *
     * @param alpha
     *            Alpha value between 0 and 255
     */
    public void setSceneAlphaHighlight(int alpha) {
        _alphaHighlight = alpha;
    }

    /**
     * Set rects to highlights
     *
     * @param relativeRects
     *            A list of relative rects
     */
    public void setRelativeHighlightRects(List<Constants.Rect> relativeRects) {
        // The list is copied, and the unscaled page size is captured now; drawHighlight keeps
        // using this size until the next call.
        _relativeHighlightRects.clear();
        _relativeHighlightRects.addAll(relativeRects);

        _pageOriginalSize = getOriginalSize();
    }

    private double _contentWidth;

    private double _contentHeight;

    private OnPageIndexChangeListener _pageIndexChangeListener;

    public Constants.PageDisplay getPageDisplayMode() {
        return _pageDisplayMode;
    }

    public void setPageDisplayMode(Constants.PageDisplay pageDisplayMode) {
        _pageDisplayMode = pageDisplayMode;
    }

    public void setPageIndexChangeListener(OnPageIndexChangeListener listener) {
        this._pageIndexChangeListener = listener;
    }

}
