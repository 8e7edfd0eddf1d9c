package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ralvavan.easing.Easing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Animates a float from a start value to an end value over a duration. The value is computed
 * from the elapsed time at each frame tick, and listeners are always called on the UI thread.
 */
public class AnimationMultiple {

    public interface AnimationMultipleListener {
        void onAnimationMultipleStarted(Object sender);

        void onAnimationMultipleChanged(Object sender, float[] values);

        void onAnimationMultipleEnded(Object sender);

        void onAnimationMultipleStopped(Object sender);
    }

    /** Shared by every instance. */
    private static volatile int _frameRate = 60;

    /**
     * The handler is bound to the main looper, so ticks and posted callbacks run on the UI thread
     * whatever thread starts the animation.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets listeners add listeners while being notified. A running loop sees the
     * list as it was when the loop began.
     */
    private final List<AnimationMultipleListener> _listeners = new CopyOnWriteArrayList<AnimationMultipleListener>();

    private volatile float _from;
    private volatile float _to;
    private volatile int _duration;
    private volatile Easing _easing = Easing.LINEAR;

    private volatile boolean _running = false;
    private volatile boolean _paused = false;
    private volatile long _startTime;
    private volatile long _pausedElapsed;
    /** Bumped at each start / stop so that ticks of a previous run are ignored. */
    private volatile int _generation = 0;

    private final Runnable _tick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    public AnimationMultiple() {
        this(0, 1, 0);
    }

    public AnimationMultiple(float from, float to, int durationMs) {
        _from = from;
        _to = to;
        _duration = durationMs;
    }

    public static void setFrameRate(int fps) {
        if (fps > 0) {
            _frameRate = fps;
        }
    }

    public void addAnimationMultipleListener(AnimationMultipleListener listener) {
        // A listener already present is not added again, so it is never called twice per event.
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void setAnimationEasing(Easing easing) {
        _easing = easing == null ? Easing.LINEAR : easing;
    }

    public boolean isAnimationRunning() {
        return _running;
    }

    /**
     * Starts from the beginning, or resumes where pauseAnimation left off.
     */
    public void startAnimation() {
        // To resume, the start time moves back by the elapsed time. With 400 ms of 1000 done
        // before the pause, the run resumes at t = 0.4.
        long elapsed = _paused ? _pausedElapsed : 0;
        _paused = false;
        begin(elapsed);
    }

    public void startAnimation(float from, float to, int durationMs) {
        _from = from;
        _to = to;
        _duration = durationMs;
        _paused = false;
        begin(0);
    }

    /**
     * Stops the run without reaching the end value; listeners get onAnimationMultipleStopped.
     */
    public void stopAnimation() {
        boolean wasActive = _running || _paused;
        _running = false;
        _paused = false;
        // This drops a posted start runnable and any tick already running for this run.
        _generation++;
        _handler.removeCallbacks(_tick);
        // onAnimationMultipleStopped fires only when the animation was running or paused, not on a
        // repeated stop.
        if (wasActive) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (AnimationMultipleListener l : _listeners) {
                        l.onAnimationMultipleStopped(AnimationMultiple.this);
                    }
                }
            });
        }
    }

    /**
     * Freezes the run at its current time; startAnimation() resumes it.
     */
    public void pauseAnimation() {
        if (_running) {
            _pausedElapsed = SystemClock.uptimeMillis() - _startTime;
            _running = false;
            _paused = true;
            _generation++;
            // The paused elapsed time stays kept until startAnimation() or stopAnimation().
            _handler.removeCallbacks(_tick);
        }
    }

    private void begin(long elapsed) {
        _handler.removeCallbacks(_tick);
        // The posted start runnable checks this value, so only the latest begin notifies and
        // ticks.
        final int generation = ++_generation;
        _startTime = SystemClock.uptimeMillis() - elapsed;
        _running = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (generation != _generation) {
                    return;
                }
                for (AnimationMultipleListener l : _listeners) {
                    l.onAnimationMultipleStarted(AnimationMultiple.this);
                }
                // This is checked again because an onAnimationMultipleStarted listener may stop or
                // restart the animation.
                if (generation == _generation) {
                    tick();
                }
            }
        });
    }

    /** Runs on the UI thread. */
    private void tick() {
        if (!_running) {
            return;
        }
        int generation = _generation;
        long elapsed = SystemClock.uptimeMillis() - _startTime;
        // A duration of 0 or less jumps to the end value on the first tick. For example, 250 ms of
        // 1000 gives t = 0.25.
        float t = _duration <= 0 ? 1f : Math.min(1f, (float) elapsed / _duration);
        float value = _from + (_to - _from) * _easing.ease(t);

        for (AnimationMultipleListener l : _listeners) {
            l.onAnimationMultipleChanged(this, new float[] { value });
            if (generation != _generation) {
                // stopped or restarted by a listener
                return;
            }
        }

        if (t >= 1f) {
            // cleared before notifying, so a listener can start a new run from onAnimationMultipleEnded
            _running = false;
            // The bump makes a tick still queued from this run do nothing.
            _generation++;
            for (AnimationMultipleListener l : _listeners) {
                l.onAnimationMultipleEnded(this);
            }
        } else {
            // At 60 fps the delay is 16 ms. Above 1000 fps the division gives 0, clamped to 1 ms.
            _handler.postDelayed(_tick, Math.max(1, 1000 / _frameRate));
        }
    }

    private void runOnUiThread(Runnable r) {
        // On the main thread this runs at once, so the listeners are called before the start or
        // stop call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            _handler.post(r);
        }
    }
}
