package com.ralvavan.dp.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Finger gestures sent to an activity's window, view look-ups and screenshots, for the reader GUI tests. */
final class Gestures {

    private Gestures() {
    }

    /** A tap, then waits past the double-tap timeout so a single tap is confirmed. */
    static void tap(Activity activity, float x, float y) {
        touch(activity, x, y, 50);
        idle(ViewConfiguration.getDoubleTapTimeout() + 100);
        ReaderFixture.run(300);
    }

    static void doubleTap(Activity activity, float x, float y) {
        touch(activity, x, y, 40);
        idle(60);
        touch(activity, x, y, 40);
        ReaderFixture.run(1500);
    }

    static void longPress(Activity activity, float x, float y) {
        touch(activity, x, y, ViewConfiguration.getLongPressTimeout() + 100);
        ReaderFixture.run(500);
    }

    /** Down, held for holdMs of the main looper's clock, then up. */
    private static void touch(Activity activity, float x, float y, long holdMs) {
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(holdMs);
        long up = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The first shown view whose text is the given one, or null. */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText())) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view and all its descendants, depth first. */
    static List<View> all(View view) {
        List<View> views = new ArrayList<View>();
        views.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views.addAll(all(((ViewGroup) view).getChildAt(i)));
            }
        }
        return views;
    }

    /** What the activity's window shows. */
    static Bitmap shot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }
}
