/*
 * Builds a physics scene in which other elements of the page, looked up by id among the parent
 * container's children, are moved by an LEPhysicsLightController. onStart posts a runnable that
 * builds the controller and its world once, then unpauses it and, if the description asks for it,
 * registers the accelerometer. onPause cancels that post, unregisters the sensor and pauses the
 * controller; onUnload also destroys the world and cleans the body list of the model so the next
 * build starts fresh. A drag on a selected body becomes a body speed, and accelerometer readings
 * become the world gravity. A null _controller means no world exists, and every handler checks it
 * first.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsDebugView;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A physics scene over the page: the bodies of the description are other elements of the page
 * (by id), moved by a Box2D world run by {@link LEPhysicsLightController}. The scene's walls are
 * the bounds of the "world" element (this element when the page has none of that id). Draggable
 * bodies follow the finger; with the accelerometer option gravity follows the device. The
 * collisions' actions are performed by this element.
 */
public class LEPhysicsLight extends LayoutElement<LEPhysicsLightDescription> implements SensorEventListener {

    private static final String LOG_TAG = "LEPhysicsLight";

    /** Scroll distance of one touch event (pixels, about 1/60 s) to a speed in meters per second. */
    private static final float DRAG_SPEED_FACTOR = LEPhysicsLightController.MTP_RATIO * 60f;

    /**
     * Null until startWorld succeeds, and again after destroyWorld or a failed build; the next
     * startWorld then builds a new one.
     */
    private LEPhysicsLightController _controller;
    private PhysicsDebugView _debugView;
    /**
     * True only between onStart and onPause, so a runnable that was posted before a pause and
     * still runs does not start the world.
     */
    private boolean _isStarted;
    private boolean _isSensorRegistered;

    /**
     * Posted rather than called directly so the world is built after the elements of the page are
     * laid out; onPause removes it.
     */
    private final Runnable _startWorldRunnable = new Runnable() {
        @Override
        public void run() {
            if (_isStarted) {
                startWorld();
            }
        }
    };

    /**
     * Horizontal and vertical scrolls arrive as separate calls, so the last distance of each axis
     * is kept and both are sent together on every call.
     */
    private final LayoutElementEventWellListener<LEPhysicsLight> _eventWellListener = new LayoutElementEventWellListener<LEPhysicsLight>(this) {

        private float _lastDx;
        private float _lastDy;
        private boolean _isDragging;

        @Override
        public boolean isHandledScroll(GestureType type, GestureDirection direction) {
            // Scrolls are claimed only while a body is selected, so other scrolls stay with the
            // page.
            return (type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical) && _controller != null
                    && _controller.isABodySelected();
        }

        @Override
        public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point startLocation) {
            if (_controller == null) {
                return false;
            }
            // A draggable body is selected when it is touched; if no drag followed, it must be
            // unselected here or it would stay selected.
            if (type == GestureType.TouchUp && !_isDragging) {
                // A touch on a draggable body selected it; the touch ended without a drag.
                _controller.unselectDragView();
                return false;
            }
            // Both axes of one drag go through here, and only the first resets the stored
            // distances and marks the gesture as running.
            if (isHandledScroll(type, direction) && super.beginGesture(type, direction, startLocation)) {
                if (!_isDragging) {
                    _isDragging = true;
                    _lastDx = 0;
                    _lastDy = 0;
                    _controller.setGestureIsFinish(false);
                }
                return true;
            }
            return false;
        }

        @Override
        public ScrollReturn scrollHorizontal(MotionEvent firstEvent, float horizontalDistance) {
            if (!_isDragging || _controller == null) {
                return ScrollReturn.NotHandled;
            }
            _lastDx = horizontalDistance;
            // For example, a horizontal distance of 5 px after a vertical one of -2 px gives a
            // speed of (5, -2) times DRAG_SPEED_FACTOR.
            _controller.dragBody(new PointF(_lastDx * DRAG_SPEED_FACTOR, _lastDy * DRAG_SPEED_FACTOR));
            return ScrollReturn.Handled;
        }

        @Override
        public ScrollReturn scrollVertical(MotionEvent firstEvent, float verticalDistance) {
            if (!_isDragging || _controller == null) {
                return ScrollReturn.NotHandled;
            }
            _lastDy = verticalDistance;
            _controller.dragBody(new PointF(_lastDx * DRAG_SPEED_FACTOR, _lastDy * DRAG_SPEED_FACTOR));
            return ScrollReturn.Handled;
        }

        @Override
        public boolean endGesture(GestureType type, GestureDirection direction) {
            if (!_isDragging) {
                return false;
            }
            // Ends the drag: the gesture is marked finished, a body that may not be dropped is
            // stopped, and the selection is cleared.
            _isDragging = false;
            if (_controller != null) {
                _controller.setGestureIsFinish(true);
                _controller.stopBodyIfNotDropable();
                _controller.unselectDragView();
            }
            return true;
        }
    };

    public LEPhysicsLight(Context context) {
        super(context);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreload() {
    }

    @Override
    public void onLoad() {
        // The color may be given with or without its '#', e.g. "FF0000" becomes "#FF0000". A bad
        // value is only logged, and the element still counts as loaded.
        String color = _layoutElementDescription.getBGroundColor();
        if (color != null && color.length() > 0) {
            try {
                setBackgroundColor(Color.parseColor(color.startsWith("#") ? color : "#" + color));
            } catch (IllegalArgumentException e) {
                Log.w(LOG_TAG, "Bad background color " + color);
            }
        }
        setLoadContentState(Status.LoadState.Loaded);
    }

    /**
     * The world is built once the page's elements are laid out.
     */
    @Override
    public void onStart() {
        _isStarted = true;
        post(_startWorldRunnable);
    }

    @Override
    public void onPause() {
        _isStarted = false;
        removeCallbacks(_startWorldRunnable);
        unregisterSensor();
        if (_controller != null) {
            _controller.setPageIsStarted(false);
            // Pausing happens only when the controller is not already paused, so repeated pauses
            // are not sent.
            if (!_controller.isPaused()) {
                _controller.setPaused(true);
            }
        }
    }

    @Override
    public void onActivityPause() {
        onPause();
    }

    @Override
    public void onActivityResume() {
        // Resumes only an element that already has a world; one that never built a world waits for
        // its own onStart.
        if (_controller != null && !_isStarted) {
            onStart();
        }
    }

    @Override
    public void onUnload() {
        // Pausing first unregisters the sensor and cancels the pending build before the controller
        // is dropped.
        onPause();
        destroyWorld();
        setLoadContentState(Status.LoadState.None);
    }

    @Override
    public void onDestroy() {
        onUnload();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWellListener;
    }

    // /////////////////////////////////////////////////////////////////////////
    // World
    // /////////////////////////////////////////////////////////////////////////

    private void startWorld() {
        if (_controller == null) {
            // A copy of the parent's children, so adding this element under the world id does not
            // change the parent's collection.
            HashMap<String, LayoutElement<?>> elements = new HashMap<String, LayoutElement<?>>();
            if (_layoutContainerParent != null && _layoutContainerParent.getChildrenCollection() != null) {
                elements.putAll(_layoutContainerParent.getChildrenCollection());
            }
            // With no element of the world id on the page, this element stands in, so the walls
            // follow its own bounds.
            if (elements.get(_layoutElementDescription.getIdWorld()) == null) {
                elements.put(_layoutElementDescription.getIdWorld(), this);
            }
            _controller = new LEPhysicsLightController(_layoutElementDescription, elements, this);
            // On a build failure the controller is dropped; a later onStart will try a new build.
            try {
                _controller.createWorld();
            } catch (RuntimeException e) {
                Log.w(LOG_TAG, "Cannot build the physics world: " + e);
                _controller = null;
                return;
            }
            // The debug overlay is created once, covers the whole element and gets the model's
            // bodies and this element's bounds.
            if (_layoutElementDescription.isDebugActivate() && _debugView == null) {
                _debugView = new PhysicsDebugView(getContext(), _layoutElementDescription.getBodyList(), _bounds);
                addView(_debugView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        _controller.setPageIsStarted(true);
        if (_controller.isPaused()) {
            _controller.setPaused(false);
        }
        if (_layoutElementDescription.isAccelerometer()) {
            registerSensor();
        }
    }

    private void destroyWorld() {
        if (_controller == null) {
            return;
        }
        // The tick is stopped, then the world is destroyed.
        _controller.destroyTick();
        _controller.destroyWorld();
        _controller = null;
        // The controller adds the walls as a body of the model at each build.
        Iterator<PhysicsBody> bodies = _layoutElementDescription.getBodyList().iterator();
        while (bodies.hasNext()) {
            PhysicsBody body = bodies.next();
            // The walls body is the one named "world" with no image id; it is removed because each
            // build adds it again. Every other body stays in the model but loses its engine body,
            // so the next build makes a new one.
            if ("world".equals(body.getBodyName()) && body.getIdImg() == null) {
                bodies.remove();
            } else {
                body.setBody(null);
            }
        }
        if (_debugView != null) {
            removeView(_debugView);
            _debugView = null;
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Accelerometer
    // /////////////////////////////////////////////////////////////////////////

    private void registerSensor() {
        // The flag stops a second registration; it holds the result of registerListener, so a
        // failed registration leaves it false and unregistering is skipped.
        if (_isSensorRegistered) {
            return;
        }
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) : null;
        if (accelerometer != null) {
            _isSensorRegistered = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    private void unregisterSensor() {
        if (_isSensorRegistered) {
            SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
            _isSensorRegistered = false;
        }
    }

    /**
     * Turns the device acceleration into the world gravity: screen axes after the display
     * rotation, y up as in Box2D.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Both the x and y values are needed; the z value is not used.
        if (_controller == null || event.values.length < 2) {
            return;
        }
        float ax = event.values[0];
        float ay = event.values[1];
        int rotation = Surface.ROTATION_0;
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }
        // Gravity on screen, x right and y down.
        float screenX;
        float screenY;
        // Turns the device axes into screen axes for the current display rotation. For example, a
        // device held upright at rotation 0 reads about ax = 0, ay = 9.8, which gives screenX = 0
        // and screenY = 9.8, pointing down the screen. At rotation 90 the same pull reads ax =
        // 9.8, ay = 0, which again gives screenY = 9.8.
        switch (rotation) {
            case Surface.ROTATION_90:
                screenX = ay;
                screenY = ax;
                break;
            case Surface.ROTATION_180:
                screenX = ax;
                screenY = -ay;
                break;
            case Surface.ROTATION_270:
                screenX = -ay;
                screenY = -ax;
                break;
            default:
                screenX = -ax;
                screenY = ay;
                break;
        }
        // The y value is negated because the world's y axis points up; the upright example becomes
        // a gravity of (0, -9.8).
        _controller.setGravityAcc(new PointF(screenX, -screenY));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
