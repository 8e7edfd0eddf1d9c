package com.ralvavan.dp.reader.readingmotion;

import android.os.Handler;
import android.os.Looper;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerAnimManager;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingMotionDescription;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.Pixels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Guided reading and smart zoom: animates the current {@link LayoutContainer} from reading zone to
 * reading zone of a {@link ReadingMotion}, then on to the chained reading motion, changing page
 * when it lies on another spread.
 * <p>
 * Each reading zone gives one step, or several when guided reading splits a zone too big for the
 * screen at the reading scale (read row by row, left to right). Zone coordinates are relative to
 * the page (0..1).
 */
public class ReadingMotionNavigator {

    /**
     * Tells startWithReadingMotion where to begin: on the nearest step, one after it, or one
     * before it.
     */
    public enum ReadingMotionDirection {
        NONE, FORWARD, BACKWARD
    }

    /** Highest scale the navigator zooms to. */
    public static double ZOOM_MAX_LIMIT = 4.0;

    /** Factor of one zoom step (increaseZoom / decreaseZoom). */
    private static final double ZOOM_STEP = 1.25;
    /** Part of the screen a zone may fill, leaving a small margin around it. */
    private static final double SCREEN_MARGIN = 0.95;
    /** Delay before the first move on a new page, once the page transition has ended. */
    private static final int NEW_PAGE_MOVE_DELAY_MS = 350;
    /** A page change that never brings the awaited reading motion ends the navigation. */
    private static final int PAGE_CHANGE_TIMEOUT_MS = 5000;
    /**
     * Tolerance on scales and on part counts. It keeps rounding noise from adding a column:
     * 2.0000001 parts rounds to 2, not 3.
     */
    private static final double EPSILON = 0.001;

    /**
     * One navigator for the process; releaseInstance drops it.
     */
    private static ReadingMotionNavigator _instance;

    /** One position of the navigation: a zone, or a part of it, shown at a scale. */
    private static class Step {
        final int _zoneIndex;
        final Constants.Rect _rect;
        final double _scale;

        Step(int zoneIndex, Constants.Rect rect, double scale) {
            _zoneIndex = zoneIndex;
            _rect = rect;
            _scale = scale;
        }
    }

    /**
     * Main looper: the delayed move and the page change timeout both run on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private ReaderView _readerView;
    private OnReadingMotionNavigationListener _onReadingMotionNavigationListener;
    private OnReadingMotionNavigationListener _onReadingMotionNavigationListenerReflow;

    private LayoutContainer _layoutContainer;
    private List<ReadingMotion> _readingMotions = new ArrayList<ReadingMotion>();
    /**
     * -1 while no reading motion of the bound page is selected.
     */
    private int _rmIndex = -1;
    private ReadingMotion _currentReadingMotion;
    private List<Step> _steps = new ArrayList<Step>();
    private int _stepIndex;

    /** Scale asked for the reading (0: fit the zones). */
    private double _scaleReference;
    /** Room left at the bottom for the guided navigation bar, in dips. */
    private int _bottomOffset;
    /**
     * Whether this navigator set the container's bottom offset, so that only an offset it set is
     * removed.
     */
    private boolean _isBottomOffsetUsed;
    /** False for smart zoom: every zone is shown whole. */
    private boolean _isSplitEnabled = true;

    private boolean _isRunning;
    private boolean _isPaused;
    private boolean _isPageChanging;
    private boolean _isAnimationRunning;
    /**
     * Tracks the lock so that activate is only called after this navigator deactivated the event
     * well.
     */
    private boolean _isEventWellLocked;

    /** Reading motion awaited on a page about to be shown, with where to start in it. */
    private ReadingMotion _pendingReadingMotion;
    /**
     * -1 means start from an end of the motion (see _pendingFromEnd) rather than at a zone.
     */
    private int _pendingZoneIndex = -1;
    private boolean _pendingFromEnd;

    /**
     * Each callback detaches the listener first, so later animations of the container don't call
     * back here.
     */
    private final AnimationMultiple.AnimationMultipleListener _moveListener = new AnimationMultiple.AnimationMultipleListener() {
        @Override
        public void onAnimationMultipleStarted(Object sender) {
        }

        @Override
        public void onAnimationMultipleChanged(Object sender, float[] values) {
        }

        @Override
        public void onAnimationMultipleEnded(Object sender) {
            ((LayoutContainerAnimManager) sender).setAnimationMultipleListener(null);
            // Arrived: mask and listeners follow in onMoveEnded.
            onMoveEnded(true);
        }

        @Override
        public void onAnimationMultipleStopped(Object sender) {
            ((LayoutContainerAnimManager) sender).setAnimationMultipleListener(null);
            // Interrupted: no mask and no notification.
            onMoveEnded(false);
        }
    };

    private final Runnable _moveRunnable = new Runnable() {
        @Override
        public void run() {
            moveToCurrentStep();
        }
    };

    private final Runnable _pageChangeTimeout = new Runnable() {
        @Override
        public void run() {
            // startPending cancels this callback, so still being in a page change here means the
            // awaited page never came.
            if (_isPageChanging) {
                notifyNavigationEnded();
                stop();
            }
        }
    };

    private ReadingMotionNavigator() {
    }

    public static synchronized ReadingMotionNavigator getInstance() {
        if (_instance == null) {
            _instance = new ReadingMotionNavigator();
        }
        return _instance;
    }

    public static synchronized void releaseInstance() {
        if (_instance != null) {
            // Drops the pending move and timeout so a released navigator moves nothing.
            _instance._handler.removeCallbacksAndMessages(null);
            _instance = null;
        }
    }

    public void setController(ReaderView readerView) {
        _readerView = readerView;
    }

    public void setOnReadingMotionNavigationListener(OnReadingMotionNavigationListener listener) {
        _onReadingMotionNavigationListener = listener;
    }

    public void setOnReadingMotionNavigationListenerReflow(OnReadingMotionNavigationListener listener) {
        _onReadingMotionNavigationListenerReflow = listener;
    }

    // ------------------------------------------------------------------ setup

    /**
     * Called when a page starts. Continues a navigation waiting for this page; otherwise binds the
     * page (a navigation left on another page ends).
     */
    public void initializeWithReadingMotion(LayoutContainer layoutContainer) {
        if (layoutContainer == null) {
            return;
        }
        // A navigation waiting for its page continues here, even when the container is the one
        // already bound.
        if (_pendingReadingMotion != null) {
            if (pageHasReadingMotion(layoutContainer, _pendingReadingMotion)) {
                startPending(layoutContainer);
                return;
            }
            if (_isPageChanging) {
                // Not the awaited page yet (the timeout ends a page change that never comes).
                return;
            }
            // A scene awaited on a page the user didn't go to.
            clearPending();
        }
        // The same page starting again keeps the navigation and its steps.
        if (layoutContainer == _layoutContainer) {
            return;
        }
        if (_isRunning || _isPaused) {
            // The user left the page that was read.
            notifyNavigationEnded();
            stop();
        }
        // Binding clears the steps, so a new page starts with no reading motion selected.
        bind(layoutContainer);
    }

    /**
     * Binds the page and selects one of its reading motions, at its first step, without moving.
     */
    public void initializeWithReadingMotion(LayoutContainer layoutContainer, int rmIndex) {
        if (layoutContainer == null) {
            return;
        }
        clearPending();
        bind(layoutContainer);
        _isSplitEnabled = true;
        // If selection fails, the page stays bound with no steps, and next/previous do nothing.
        selectReadingMotion(rmIndex);
    }

    public void initializeScaleReference(double scale) {
        _scaleReference = scale;
    }

    public void setBottomOffset(int bottomOffset) {
        _bottomOffset = bottomOffset;
    }

    /**
     * Zooms on a scene of the current page; when the scene is a zone of a reading motion, the
     * navigation goes on from it.
     */
    public void initRMotionForGoToScene(String sceneId, Constants.Rect relativeSceneRect) {
        LayoutContainer layoutContainer = (_readerView != null) ? _readerView.getCurrentLayoutContainer() : null;
        if (layoutContainer == null || layoutContainer.getPageModel() == null) {
            return;
        }
        // A pending scene on another page is dropped by any go-to-scene.
        clearPending();
        List<ReadingMotion> readingMotions = layoutContainer.getPageModel().getReadingMotions();
        for (ReadingMotion rm : readingMotions) {
            int zoneIndex = indexOfScene(rm, sceneId);
            if (zoneIndex != -1) {
                startAtZone(layoutContainer, rm, zoneIndex);
                return;
            }
        }
        if (relativeSceneRect != null && !relativeSceneRect.isEmpty()) {
            // Not a reading zone: a plain zoom, the navigation doesn't run.
            bind(layoutContainer);
            Constants.Size originalSize = layoutContainer.getOriginalSize();
            Constants.Rect parentBounds = layoutContainer.getParentBounds();
            if (originalSize.width > 0 && originalSize.height > 0 && parentBounds.size.width > 0) {
                // For example, a parent 1000x800, a page 800x1000 and a scene half of it each way:
                // min(1000/400, 800/500) = 1.6, times 0.95 gives 1.52.
                double fit = Math.min(parentBounds.size.width / (relativeSceneRect.size.width * originalSize.width),
                        parentBounds.size.height / (relativeSceneRect.size.height * originalSize.height)) * SCREEN_MARGIN;
                double scale = clampScale(Math.min(fit, maxScale()), layoutContainer);
                // Started without the move listener, so no mask, no event well lock and no
                // notification follow.
                layoutContainer.getAnimationsManager().startAnimationMoveToRect(relativeSceneRect, scale);
            }
        }
    }

    /**
     * Starts the navigation on the zone of the given scene, now if its page is shown, otherwise
     * when the page holding it starts.
     */
    public void initRMotionForGoToScene(String sceneId, List<ReadingMotion> readingMotions) {
        if (readingMotions == null) {
            return;
        }
        for (ReadingMotion rm : readingMotions) {
            int zoneIndex = indexOfScene(rm, sceneId);
            if (zoneIndex != -1) {
                LayoutContainer current = (_readerView != null) ? _readerView.getCurrentLayoutContainer() : null;
                clearPending();
                // Pages are matched by whether they hold the reading motion, not by page id.
                if (current != null && pageHasReadingMotion(current, rm)) {
                    startAtZone(current, rm, zoneIndex);
                } else {
                    // Taken up by initializeWithReadingMotion when the page holding it starts.
                    _pendingReadingMotion = rm;
                    _pendingZoneIndex = zoneIndex;
                    _pendingFromEnd = false;
                }
                return;
            }
        }
    }

    // ------------------------------------------------------------------ start

    /**
     * Starts the guided reading on a reading motion of the page, from the step nearest to the
     * target point (in the container's parent coordinates): there for NONE, one step further for
     * FORWARD, one step back for BACKWARD.
     */
    public void startWithReadingMotion(LayoutContainer layoutContainer, Constants.Point pTarget, int rmIndex,
            ReadingMotionDirection direction) {
        if (!prepareStart(layoutContainer, rmIndex, true)) {
            return;
        }
        _stepIndex = nearestStep(pTarget);
        // With nothing further in the asked direction, the navigation starts on the nearest step.
        if (direction == ReadingMotionDirection.FORWARD && isAvailableNext()) {
            // The move starts from the nearest step, so it lands one past it. When the nearest
            // step is the motion's last, this leaves for the next motion.
            next();
        } else if (direction == ReadingMotionDirection.BACKWARD && isAvailablePrevious()) {
            previous();
        } else {
            moveToCurrentStep();
        }
    }

    /**
     * Starts the guided reading with whole zones (no split), on the zone nearest to the point.
     */
    public void startWithReadingMotionWithoutReadingNextSplitedRZ(LayoutContainer layoutContainer, Constants.Point pTarget,
            int rmIndex) {
        if (!prepareStart(layoutContainer, rmIndex, false)) {
            return;
        }
        _stepIndex = nearestStep(pTarget);
        moveToCurrentStep();
    }

    /**
     * Zooms on the whole zone under the point.
     */
    public void startSmartZooming(Constants.Point p, LayoutContainer layoutContainer) {
        if (layoutContainer == null || layoutContainer.getPageModel() == null) {
            return;
        }
        ReadingMotion rm = layoutContainer.getReadingMotion(p);
        if (rm == null) {
            return;
        }
        // getReadingMotion returned a motion of this page, so indexOf finds it.
        startWithReadingMotionWithoutReadingNextSplitedRZ(layoutContainer, p, layoutContainer.getPageModel().getReadingMotions().indexOf(rm));
    }

    // ------------------------------------------------------------------ stepping

    public void next() {
        // Ignored during a page change, so a second press can't skip past the motion that is
        // arriving.
        if (!_isRunning || _isPageChanging || _steps.isEmpty()) {
            return;
        }
        if (_stepIndex < _steps.size() - 1) {
            _stepIndex++;
            moveToCurrentStep();
        } else {
            goToOtherReadingMotion(true);
        }
    }

    public void previous() {
        if (!_isRunning || _isPageChanging || _steps.isEmpty()) {
            return;
        }
        if (_stepIndex > 0) {
            _stepIndex--;
            moveToCurrentStep();
        } else {
            goToOtherReadingMotion(false);
        }
    }

    /**
     * Goes back to the first step of the current reading motion (and runs the navigation).
     */
    public void goToFirstRM() {
        if (_layoutContainer == null || _isPageChanging || _currentReadingMotion == null || _steps.isEmpty()) {
            return;
        }
        _stepIndex = 0;
        // Also restarts a paused or stopped navigation, and reapplies the bottom offset.
        setRunning(true);
        moveToCurrentStep();
    }

    public void increaseZoom() {
        // One step of 1.25: scale 2.0 becomes 2.5, and the decrease turns 2.5 back into 2.0.
        changeZoom(ZOOM_STEP);
    }

    public void decreaseZoom() {
        changeZoom(1 / ZOOM_STEP);
    }

    public boolean isAvailableNext() {
        if (!_isRunning || _steps.isEmpty()) {
            return false;
        }
        // Steps are only non-empty after a motion was selected, so the current motion is not null
        // here. A chained motion counts even if it lies on another page or has no steps.
        return _stepIndex < _steps.size() - 1 || _currentReadingMotion.getNextReadingMotion() != null
                || findReadingMotionWithSteps(_rmIndex + 1, 1) != -1;
    }

    public boolean isAvailablePrevious() {
        if (!_isRunning || _steps.isEmpty()) {
            return false;
        }
        return _stepIndex > 0 || _currentReadingMotion.getPreviousReadingMotion() != null
                || findReadingMotionWithSteps(_rmIndex - 1, -1) != -1;
    }

    public boolean isAvailableDecreaseZoom() {
        Step step = currentStep();
        // Scales never go below 1 (clampScale), so 1 is the lowest zoom.
        return _isRunning && step != null && step._scale > 1 + EPSILON;
    }

    public boolean isAvailableIncreaseZoom() {
        Step step = currentStep();
        return _isRunning && step != null && step._scale < maxScale() - EPSILON;
    }

    // ------------------------------------------------------------------ state

    /** True while the navigation runs (also during its page changes); false once paused. */
    public boolean isRunning() {
        return _isRunning;
    }

    public boolean isPageChanging() {
        return _isPageChanging;
    }

    public boolean isAnimationIsRunning() {
        // This getter also resets the flag and the lock when the container's animation is no
        // longer running.
        if (_isAnimationRunning && (_layoutContainer == null || !_layoutContainer.getAnimationsManager().isRunning())) {
            // Another animation took the container over; our end callback won't come.
            _isAnimationRunning = false;
            unlockEventWell();
        }
        return _isAnimationRunning;
    }

    /**
     * Pauses the navigation (the user moves the page himself); {@link #resume()} goes back to the
     * current step.
     */
    public void pause() {
        if (!_isRunning) {
            return;
        }
        _isPaused = true;
        // Pause keeps the container, steps and step index, so resume returns to the same step. Any
        // awaited page change is dropped.
        halt();
        unlockEventWell();
    }

    /**
     * @return true when a paused navigation started again.
     */
    public boolean resume() {
        if (!_isPaused || _layoutContainer == null || _steps.isEmpty()) {
            return false;
        }
        _isPaused = false;
        setRunning(true);
        moveToCurrentStep();
        return true;
    }

    public void stop() {
        _isPaused = false;
        // Stop also forgets the user's zoom, so the next start fits the zones again.
        _scaleReference = 0;
        halt();
        if (_layoutContainer != null && _isBottomOffsetUsed) {
            _layoutContainer.removeBottomOffset();
        }
        _isBottomOffsetUsed = false;
        unlockEventWell();
    }

    /** What pause and stop share: no step, move or page change is left running, and no mask. */
    private void halt() {
        // Navigation that is no longer running is ended here; a page change that has not arrived
        // yet is dropped.
        _isRunning = false;
        _isPageChanging = false;
        clearPending();
        _handler.removeCallbacks(_moveRunnable);
        _handler.removeCallbacks(_pageChangeTimeout);
        stopMove();
        if (_layoutContainer != null) {
            _layoutContainer.removeMask();
        }
    }

    public ReadingMotion getCurrentReadingMotion() {
        return _currentReadingMotion;
    }

    // ------------------------------------------------------------------ internals

    private void bind(LayoutContainer layoutContainer) {
        // A move still running on the former page is stopped, so its end callback can't act on the
        // new page.
        if (_layoutContainer != null && _layoutContainer != layoutContainer && _isAnimationRunning) {
            stopMove();
        }
        _layoutContainer = layoutContainer;
        _readingMotions = (layoutContainer.getPageModel() != null) ? layoutContainer.getPageModel().getReadingMotions()
                : new ArrayList<ReadingMotion>();
        // The selection is reset, but _currentReadingMotion keeps its former value until
        // selectReadingMotion replaces it.
        _rmIndex = -1;
        _steps = new ArrayList<Step>();
        _stepIndex = 0;
    }

    private boolean prepareStart(LayoutContainer layoutContainer, int rmIndex, boolean split) {
        if (layoutContainer == null) {
            return false;
        }
        clearPending();
        // Cancels a page change timeout, since this start replaces the navigation it belonged to.
        _handler.removeCallbacks(_pageChangeTimeout);
        _isPageChanging = false;
        _isPaused = false;
        bind(layoutContainer);
        _isSplitEnabled = split;
        if (!selectReadingMotion(rmIndex)) {
            return false;
        }
        setRunning(true);
        return true;
    }

    private void startAtZone(LayoutContainer layoutContainer, ReadingMotion rm, int zoneIndex) {
        int rmIndex = layoutContainer.getPageModel().getReadingMotions().indexOf(rm);
        // Smart zoom motions show whole zones; every other type is split.
        if (!prepareStart(layoutContainer, rmIndex, !ReadingMotion.TYPE_SMART_ZOOM.equals(rm.getType()))) {
            return;
        }
        // The step of the zone, or of the next zone that has steps when this zone is empty.
        _stepIndex = firstStepOfZone(zoneIndex);
        moveToCurrentStep();
    }

    /**
     * Takes the awaited reading motion up on the page that just started.
     */
    private void startPending(LayoutContainer layoutContainer) {
        ReadingMotion rm = _pendingReadingMotion;
        int zoneIndex = _pendingZoneIndex;
        boolean fromEnd = _pendingFromEnd;
        boolean wasPageChanging = _isPageChanging;
        // A navigation crossing pages keeps its split mode. A scene awaited from go-to-scene takes
        // it from the motion's type.
        boolean split = wasPageChanging ? _isSplitEnabled : !ReadingMotion.TYPE_SMART_ZOOM.equals(rm.getType());
        clearPending();
        _handler.removeCallbacks(_pageChangeTimeout);

        bind(layoutContainer);
        _isSplitEnabled = split;
        _isPaused = false;
        if (!selectReadingMotion(_readingMotions.indexOf(rm))) {
            _isPageChanging = false;
            // Only a navigation that crossed pages is ended and notified. A go-to-scene wait is
            // simply dropped.
            if (wasPageChanging) {
                notifyNavigationEnded();
                stop();
            }
            return;
        }
        setRunning(true);
        if (zoneIndex >= 0) {
            _stepIndex = firstStepOfZone(zoneIndex);
        } else {
            // Coming backward starts on the last step of the motion.
            _stepIndex = fromEnd ? _steps.size() - 1 : 0;
        }
        // Lets the page transition end before moving; the page change lasts until the move ends.
        lockEventWell();
        // Stays true until the first move ends (onMoveEnded), so next and previous wait for the
        // arrival.
        _isPageChanging = true;
        _handler.removeCallbacks(_moveRunnable);
        _handler.postDelayed(_moveRunnable, NEW_PAGE_MOVE_DELAY_MS);
    }

    private void clearPending() {
        _pendingReadingMotion = null;
        _pendingZoneIndex = -1;
        _pendingFromEnd = false;
    }

    private void setRunning(boolean running) {
        _isRunning = running;
        if (running && _layoutContainer != null) {
            boolean wasBottomOffsetUsed = _isBottomOffsetUsed;
            // Smart zoom, or no offset set, removes an offset applied earlier.
            _isBottomOffsetUsed = bottomOffsetPixels(_currentReadingMotion) > 0;
            if (_isBottomOffsetUsed) {
                _layoutContainer.setBottomOffset(_bottomOffset);
            } else if (wasBottomOffsetUsed) {
                _layoutContainer.removeBottomOffset();
            }
        }
    }

    /**
     * Room kept for the guided navigation bar, which smart zoom doesn't show.
     */
    private int bottomOffsetPixels(ReadingMotion rm) {
        if (_bottomOffset <= 0 || _layoutContainer == null || rm == null || ReadingMotion.TYPE_SMART_ZOOM.equals(rm.getType())) {
            return 0;
        }
        // _bottomOffset is in dips. For example, 48 dips on a 2x screen gives 96 pixels.
        return Pixels.convertDipsToPixels(_layoutContainer.getContext(), _bottomOffset);
    }

    private boolean selectReadingMotion(int rmIndex) {
        if (rmIndex < 0 || rmIndex >= _readingMotions.size()) {
            return false;
        }
        // A motion without usable zones is refused, and the former selection is kept.
        List<Step> steps = buildSteps(_readingMotions.get(rmIndex));
        if (steps.isEmpty()) {
            return false;
        }
        _rmIndex = rmIndex;
        _currentReadingMotion = _readingMotions.get(rmIndex);
        _steps = steps;
        _stepIndex = 0;
        return true;
    }

    /**
     * Leaves the current reading motion at one of its ends: to the chained reading motion (on
     * this page or, through a page change, on another one), else to the next (previous) reading
     * motion of the page. Going forward past the last one ends the navigation.
     */
    private void goToOtherReadingMotion(boolean forward) {
        ReadingMotion chained = forward ? _currentReadingMotion.getNextReadingMotion()
                : _currentReadingMotion.getPreviousReadingMotion();
        if (chained != null) {
            int index = _readingMotions.indexOf(chained);
            if (index != -1) {
                // If the chained motion has no steps, the search falls through to the neighbouring
                // motions by index.
                if (selectReadingMotion(index)) {
                    _stepIndex = forward ? 0 : _steps.size() - 1;
                    moveToCurrentStep();
                    return;
                }
            } else {
                // The chained motion is not on this page, so the navigation continues through a
                // page change.
                changePage(chained, forward);
                return;
            }
        }
        int index = findReadingMotionWithSteps(_rmIndex + (forward ? 1 : -1), forward ? 1 : -1);
        if (index != -1 && selectReadingMotion(index)) {
            _stepIndex = forward ? 0 : _steps.size() - 1;
            moveToCurrentStep();
        } else if (forward) {
            notifyNavigationEnded();
        }
    }

    private int findReadingMotionWithSteps(int from, int increment) {
        for (int i = from; i >= 0 && i < _readingMotions.size(); i += increment) {
            // Steps are built for each candidate, and this runs on every isAvailableNext/Previous
            // call.
            if (!buildSteps(_readingMotions.get(i)).isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Shows the page of a reading motion; the navigation goes on when that page starts (see
     * {@link #initializeWithReadingMotion(LayoutContainer)}).
     */
    private void changePage(ReadingMotion target, boolean forward) {
        if (_readerView == null) {
            return;
        }
        stopMove();
        if (_layoutContainer != null) {
            _layoutContainer.removeMask();
        }

        // ReaderView stops the guided reading when it leaves the article (a page change is
        // asynchronous): the change is asked first, then the navigation waits for its page.
        double scaleReference = _scaleReference;
        Page page = _readerView.getAVEDocument().getPageWithPageId(_readerView.getContext(), target.getPageID());
        // When the page id isn't found, the next or previous page is shown instead.
        if (page != null) {
            _readerView.goToPageInArticle(page.getArticleIndex(), page.getIndexInArticle());
        } else if (forward) {
            _readerView.next(true);
        } else {
            _readerView.previous(true);
        }

        _scaleReference = scaleReference;
        _isRunning = true;
        _isPaused = false;
        _pendingReadingMotion = target;
        _pendingZoneIndex = -1;
        // Backward arrival starts on the last step of the target motion.
        _pendingFromEnd = !forward;
        _isPageChanging = true;
        lockEventWell();
        _handler.removeCallbacks(_pageChangeTimeout);
        // Ends the navigation if the page holding the target never starts.
        _handler.postDelayed(_pageChangeTimeout, PAGE_CHANGE_TIMEOUT_MS);
    }

    private void changeZoom(double factor) {
        Step step = currentStep();
        if (!_isRunning || _isPageChanging || step == null) {
            return;
        }
        // Kept within 1..maxScale: 3.5 × 1.25 = 4.375 becomes 4.0.
        double scale = Math.max(1, Math.min(maxScale(), step._scale * factor));
        if (Math.abs(scale - step._scale) < EPSILON) {
            return;
        }
        Constants.Point center = step._rect.getCenter();
        int zoneIndex = step._zoneIndex;
        // The new scale becomes the reference for every later step of this navigation.
        _scaleReference = scale;
        // A zoom asked by the user reads zones in parts when they no longer fit.
        _isSplitEnabled = true;
        _steps = buildSteps(_currentReadingMotion);
        if (_steps.isEmpty()) {
            return;
        }
        // Stays on the part of the same zone that holds the center of the former step.
        _stepIndex = firstStepOfZone(zoneIndex);
        // Finds the part of the same zone that holds the former step's center; otherwise the
        // zone's first step.
        for (int i = 0; i < _steps.size(); i++) {
            Step s = _steps.get(i);
            if (s._zoneIndex == zoneIndex && s._rect.contains(center)) {
                _stepIndex = i;
                break;
            }
        }
        moveToCurrentStep();
    }

    /**
     * Steps of a reading motion on the bound container, at the reference scale (or the scale that
     * fits each zone to the screen width when there is none).
     */
    private List<Step> buildSteps(ReadingMotion rm) {
        List<Step> steps = new ArrayList<Step>();
        if (rm == null || _layoutContainer == null) {
            return steps;
        }
        Constants.Size originalSize = _layoutContainer.getOriginalSize();
        double viewWidth = _layoutContainer.getParentBounds().size.width;
        double viewHeight = viewportHeight(rm);
        // Without a size for both page and view, each zone is one whole step at scale 1.
        boolean hasGeometry = originalSize.width > 0 && originalSize.height > 0 && viewWidth > 0 && viewHeight > 0;
        double maxScale = maxScale();

        List<ReadingZone> zones = rm.getReadingZones();
        for (int i = 0; i < zones.size(); i++) {
            Constants.Rect zone = zones.get(i).getZone();
            if (zone == null || zone.isEmpty()) {
                continue;
            }
            if (!hasGeometry) {
                steps.add(new Step(i, new Constants.Rect(zone), 1));
                continue;
            }
            double zoneWidth = zone.size.width * originalSize.width;
            double zoneHeight = zone.size.height * originalSize.height;
            // For example, a view 1080 wide and a zone half of an 800-wide page (400): 1080/400 ×
            // 0.95 = 2.565.
            double fitWidth = viewWidth / zoneWidth * SCREEN_MARGIN;
            double fitBoth = Math.min(fitWidth, viewHeight / zoneHeight * SCREEN_MARGIN);

            double scale;
            int columns = 1;
            int rows = 1;
            if (_isSplitEnabled) {
                // With no reference, split mode uses the width fit, so the zone is read in rows
                // only.
                scale = clampScale(_scaleReference > 0 ? Math.min(_scaleReference, maxScale) : Math.min(fitWidth, maxScale),
                        _layoutContainer);
                // For example, a zone 400 wide at scale 3 is 1200 pixels in a 1080 view:
                // ceil(1.11) = 2 columns. Rows are counted the same way.
                columns = Math.max(1, (int) Math.ceil(zoneWidth * scale / viewWidth - EPSILON));
                rows = Math.max(1, (int) Math.ceil(zoneHeight * scale / viewHeight - EPSILON));
            } else {
                // Whole zone: the scale fitting both sides, capped by the reference or the
                // maximum.
                double upper = _scaleReference > 0 ? Math.min(_scaleReference, maxScale) : maxScale;
                scale = clampScale(Math.min(fitBoth, upper), _layoutContainer);
            }

            // Equal parts, added row by row, left to right, so step order is reading order.
            double partWidth = zone.size.width / columns;
            double partHeight = zone.size.height / rows;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    Constants.Rect part = new Constants.Rect(zone.origin.x + c * partWidth, zone.origin.y + r * partHeight,
                            partWidth, partHeight);
                    steps.add(new Step(i, part, scale));
                }
            }
        }
        return steps;
    }

    private double viewportHeight(ReadingMotion rm) {
        double height = _layoutContainer.getParentBounds().size.height;
        int offset = bottomOffsetPixels(rm);
        // The offset is only subtracted when some height remains.
        if (height > offset) {
            height -= offset;
        }
        return height;
    }

    private static double clampScale(double scale, LayoutContainer layoutContainer) {
        double max = Math.min(ZOOM_MAX_LIMIT, layoutContainer.getMaxScale());
        // A non-finite scale, such as a fit computed over a zero size, gives the maximum.
        if (Double.isNaN(scale) || Double.isInfinite(scale)) {
            return max;
        }
        // Never below 1, even when the container's maximum is lower.
        return Math.max(1, Math.min(max, scale));
    }

    private double maxScale() {
        return (_layoutContainer != null) ? Math.min(ZOOM_MAX_LIMIT, _layoutContainer.getMaxScale()) : ZOOM_MAX_LIMIT;
    }

    private Step currentStep() {
        if (_stepIndex >= 0 && _stepIndex < _steps.size()) {
            return _steps.get(_stepIndex);
        }
        return null;
    }

    private int firstStepOfZone(int zoneIndex) {
        for (int i = 0; i < _steps.size(); i++) {
            // The comparison is >=, so a zone without steps maps to the next zone's first step.
            // Past the last zone the result is 0.
            if (_steps.get(i)._zoneIndex >= zoneIndex) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Index of the step holding the point (in the container's parent coordinates), else of the
     * step whose center is the nearest; 0 without point.
     */
    private int nearestStep(Constants.Point p) {
        if (p == null || _steps.isEmpty()) {
            return 0;
        }
        Constants.Rect content = _layoutContainer.getBoundsWithoutPadding();
        if (content.size.width <= 0 || content.size.height <= 0) {
            return 0;
        }
        // Converted to page-relative 0..1, like the step rects. For example, x 300 in content from
        // 100, 800 wide, gives 0.25.
        Constants.Point relative = new Constants.Point((p.x - content.origin.x) / content.size.width,
                (p.y - content.origin.y) / content.size.height);
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < _steps.size(); i++) {
            Constants.Rect rect = _steps.get(i)._rect;
            // The first step holding the point wins.
            if (rect.contains(relative)) {
                return i;
            }
            Constants.Point center = rect.getCenter();
            double dx = center.x - relative.x;
            double dy = center.y - relative.y;
            // Squared distance; only the order of distances matters.
            double distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static int indexOfScene(ReadingMotion rm, String sceneId) {
        if (rm == null || sceneId == null) {
            return -1;
        }
        List<ReadingZone> zones = rm.getReadingZones();
        for (int i = 0; i < zones.size(); i++) {
            // The first zone with that scene id.
            if (sceneId.equals(zones.get(i).getSceneID())) {
                return i;
            }
        }
        return -1;
    }

    private static boolean pageHasReadingMotion(LayoutContainer layoutContainer, ReadingMotion rm) {
        Page page = layoutContainer.getPageModel();
        return page != null && page.getReadingMotions().contains(rm);
    }

    /**
     * Animates the container to the current step.
     */
    private void moveToCurrentStep() {
        Step step = currentStep();
        if (_layoutContainer == null || step == null) {
            return;
        }
        // Drops a delayed move so it can't repeat this one.
        _handler.removeCallbacks(_moveRunnable);
        _layoutContainer.removeMask();

        // A copy, so the step's own rect keeps its size.
        Constants.Rect target = new Constants.Rect(step._rect);
        double pageHeight = _layoutContainer.getOriginalSize().height;
        int offset = bottomOffsetPixels(_currentReadingMotion);
        // For example, a 100-pixel bar on a page 1000 high at scale 2 adds 100 / 2000 = 0.05 to
        // the height.
        if (offset > 0 && pageHeight > 0) {
            // Taller by the bar: the step is centered in the part of the screen above the bar.
            target.size.height += offset / (pageHeight * step._scale);
        }

        lockEventWell();
        // Both the lock and the flag last until onMoveEnded or stopMove.
        _isAnimationRunning = true;
        LayoutContainerAnimManager animManager = _layoutContainer.getAnimationsManager();
        animManager.setAnimationMultipleListener(_moveListener);
        animManager.startAnimationMoveToRect(target, step._scale);
    }

    private void onMoveEnded(boolean arrived) {
        _isAnimationRunning = false;
        // A page change counts as over once its first move ends, even if it was interrupted.
        _isPageChanging = false;
        unlockEventWell();
        // A move that ends after pause or stop shows no mask and notifies no one.
        if (arrived && _isRunning) {
            showMask();
            notifyMove();
        }
    }

    private void stopMove() {
        if (_isAnimationRunning && _layoutContainer != null) {
            _isAnimationRunning = false;
            LayoutContainerAnimManager animManager = _layoutContainer.getAnimationsManager();
            // Detached before stopping, so the stopped callback doesn't run onMoveEnded.
            animManager.setAnimationMultipleListener(null);
            animManager.stopAnimationNavigation();
        }
        _isAnimationRunning = false;
    }

    private void showMask() {
        Step step = currentStep();
        ReadingMotionDescription description = (_currentReadingMotion != null) ? _currentReadingMotion.getReadingMotionDescription() : null;
        if (step != null && description != null && description.isShowOverlay()) {
            // The mask covers the whole zone, even when the step shows only a part of it.
            Constants.Rect zone = _currentReadingMotion.getReadingZones().get(step._zoneIndex).getZone();
            _layoutContainer.showMask(Collections.singletonList(new Constants.Rect(zone)), description);
        }
    }

    private void lockEventWell() {
        if (!_isEventWellLocked && _layoutContainer != null) {
            _isEventWellLocked = true;
            EventWellLayout.getInstance(_layoutContainer.getContext()).desactivate();
        }
    }

    private void unlockEventWell() {
        if (_isEventWellLocked) {
            _isEventWellLocked = false;
            if (_layoutContainer != null) {
                EventWellLayout.getInstance(_layoutContainer.getContext()).activate();
            } else if (_readerView != null) {
                EventWellLayout.getInstance(_readerView.getContext()).activate();
            }
        }
    }

    private void notifyMove() {
        if (_onReadingMotionNavigationListener != null) {
            _onReadingMotionNavigationListener.onMoveToReadingMotion();
        }
        if (_onReadingMotionNavigationListenerReflow != null) {
            _onReadingMotionNavigationListenerReflow.onMoveToReadingMotion();
        }
    }

    private void notifyNavigationEnded() {
        if (_onReadingMotionNavigationListener != null) {
            _onReadingMotionNavigationListener.onRMNavigationEnded();
        }
        if (_onReadingMotionNavigationListenerReflow != null) {
            _onReadingMotionNavigationListenerReflow.onRMNavigationEnded();
        }
    }
}
