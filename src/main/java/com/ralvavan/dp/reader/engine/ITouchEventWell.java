/*
 * Receives touch gestures already classified by GestureType and GestureDirection. beginGesture and
 * endGesture bracket a gesture, the scale, scroll and fling methods carry its amounts, and
 * isContainsGesture tests whether a point falls inside the receiver.
 */
package com.ralvavan.dp.reader.engine;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.model.Constants;

public interface ITouchEventWell {
	
	static enum GestureType {
		Scale, ScrollHorizontal, ScrollVertical, Fling, SingleTapUp, SingleTapUpConfirmed, TouchUp, DoubleTap, OnDown, LongPress
	};

	static enum GestureDirection {
		Left, Right, Bottom, Top, Front, Back, None
	};

	/**
	 * Scroll results have three states rather than a boolean, so a plain NotHandled can be told
	 * apart from DispatchNotHandled.
	 */
	public enum ScrollReturn {
		Handled, NotHandled, DispatchNotHandled
	}

	public boolean isHandledScroll(GestureType type, GestureDirection direction);

	public boolean beginGesture(GestureType type, GestureDirection direction,
			Constants.Point startLocation);

	public boolean endGesture(GestureType type, GestureDirection direction);

	public boolean scale(float factor, float focusX, float focusY);

	public ScrollReturn scrollHorizontal(MotionEvent firstEvent,
			float horizontalDistance);

	public ScrollReturn scrollVertical(MotionEvent firstEvent,
			float verticalDistance);

	public boolean fling(float velocityX, float velocityY);

	public boolean isContainsGesture(Constants.Point location);

}
