package com.ralvavan.playerscreen.screenview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ralvavan.playerscreen.screenview.comicnavigation.AFComicNavigationModel;

/**
 * Turns the touch gestures on an AFPlayerView into its navigation, move and zoom calls.
 *
 * The screen has three click zones: the left quarter goes back (one scene in guided navigation,
 * one page in free navigation), the right quarter goes forward, and a single tap in the centre
 * opens the menu. A double tap switches between guided and free navigation; a pinch zooms (and
 * enters free navigation); in free navigation a drag moves the page and a fling throws it; in
 * guided navigation a horizontal swipe changes scene.
 */
public class AFPlayerGesture implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        AFMultitouchWrapper.OnScaleCustomListener {

    public enum GestureAction {
        Down, SingleTap, DoubleTap, Scroll, Fling, LongPress, Scale
    }

    /** Slowest swipe (px/s) that changes scene in guided navigation. */
    private static final float MIN_SWIPE_VELOCITY = 500f;

    private AFPlayerView _playerView;
    private GestureAction _lastGestureAction = GestureAction.Down;
    private boolean _isMovingInFreeNavigationMode;
    private boolean _isScaling;
    private Rect _zoneBack = new Rect();
    private Rect _zoneForward = new Rect();

    public AFPlayerGesture(AFPlayerView playerView) {
        _playerView = playerView;
    }

    /**
     * Lays the click zones over the view's current size.
     */
    public void initializeClickZones() {
        Rect screen = _playerView.getBoundsScreen();
        int width = screen.width();
        int height = screen.height();
        _zoneBack.set(0, 0, width / 4, height);
        _zoneForward.set(width - width / 4, 0, width, height);
    }

    /**
     * Whether drags move the page; set when free navigation starts, and at each touch.
     */
    public void setIsMovingInFreeNavigationMode(boolean moving) {
        _isMovingInFreeNavigationMode = moving;
    }

    public GestureAction getLastGestureAction() {
        return _lastGestureAction;
    }

    private AFComicNavigationModel navigation() {
        return _playerView.getComicNavigationController();
    }

    // GestureDetector.OnGestureListener

    @Override
    public boolean onDown(MotionEvent e) {
        _lastGestureAction = GestureAction.Down;
        _isMovingInFreeNavigationMode = _playerView.isModeFreeNavigation();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (_isScaling || !_playerView.isGestureAllowed()) {
            return false;
        }
        _lastGestureAction = GestureAction.Scroll;
        if (_isMovingInFreeNavigationMode && _playerView.isModeFreeNavigation()) {
            _playerView.addMove(distanceX, distanceY);
            return true;
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        _lastGestureAction = GestureAction.LongPress;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (_isScaling || !_playerView.isGestureAllowed()) {
            return false;
        }
        _lastGestureAction = GestureAction.Fling;
        if (_playerView.isModeFreeNavigation()) {
            _playerView.animationMove(velocityX, velocityY);
            return true;
        }
        AFComicNavigationModel navigation = navigation();
        if (navigation == null || Math.abs(velocityX) < MIN_SWIPE_VELOCITY || Math.abs(velocityX) < Math.abs(velocityY)) {
            return false;
        }
        // a swipe to the left shows what comes next
        if (velocityX < 0) {
            navigation.forwardOneScene();
        } else {
            navigation.backOneScene();
        }
        return true;
    }

    // GestureDetector.OnDoubleTapListener

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (!_playerView.isGestureAllowed()) {
            return false;
        }
        _lastGestureAction = GestureAction.SingleTap;
        AFComicNavigationModel navigation = navigation();
        int x = (int) e.getX();
        int y = (int) e.getY();
        if (navigation != null && _zoneBack.contains(x, y)) {
            if (_playerView.isModeFreeNavigation()) {
                navigation.backOnePage();
            } else {
                navigation.backOneScene();
            }
        } else if (navigation != null && _zoneForward.contains(x, y)) {
            if (_playerView.isModeFreeNavigation()) {
                navigation.forwardOnePage();
            } else {
                navigation.forwardOneScene();
            }
        } else {
            Context context = _playerView.getContext();
            if (context instanceof Activity) {
                ((Activity) context).openOptionsMenu();
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (!_playerView.isGestureAllowed()) {
            return false;
        }
        _lastGestureAction = GestureAction.DoubleTap;
        if (_playerView.isModeFreeNavigation()) {
            _playerView.disableModeFreeNavigation();
        } else {
            _playerView.stopAnimation(true);
            _playerView.enableModeFreeNavigation();
            _isMovingInFreeNavigationMode = true;
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    // AFMultitouchWrapper.OnScaleCustomListener

    @Override
    public void onScaleBegin() {
        if (!_playerView.isGestureAllowed()) {
            return;
        }
        _isScaling = true;
        _lastGestureAction = GestureAction.Scale;
        _playerView.zoomBegin();
        _isMovingInFreeNavigationMode = _playerView.isModeFreeNavigation();
    }

    @Override
    public void onScale(float scaleFactor, float focusX, float focusY) {
        if (_isScaling && _playerView.isModeFreeNavigation()) {
            _playerView.zoomChanged(scaleFactor, focusX, focusY);
        }
    }

    @Override
    public void onScaleEnd() {
        if (_isScaling) {
            _isScaling = false;
            _playerView.zoomEnd();
        }
    }
}
