package com.ralvavan.utils.widgets;

import android.content.Context;
import android.widget.LinearLayout;

import com.ralvavan.utils.DisplayStateType;

/**
 * A linear layout that fades in when attached and fades out before leaving its parent, with the
 * same states as {@link RemoveableFrameLayout}.
 */
public class RemoveableLinearLayout extends LinearLayout {

    /**
     * Same state machine and timing as RemoveableFrameLayout.
     */
    private final RemoveableFrameLayout.DisplayAnimator _displayAnimator = new RemoveableFrameLayout.DisplayAnimator(this);

    public RemoveableLinearLayout(Context context) {
        super(context);
    }

    public DisplayStateType getDisplayStateType() {
        return _displayAnimator.getState();
    }

    /**
     * Fades out, then removes the view from its parent.
     */
    public void removeFromParentView() {
        _displayAnimator.disappear();
    }

    /**
     * The listener hears the end of the appear and disappear animations.
     */
    public void setOnAnimationEnd(OnAnimationEndListener listener) {
        // Notices already posted read the listener when they run, so null silences them too.
        _displayAnimator.setOnAnimationEndListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _displayAnimator.appear();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Before super, as in RemoveableFrameLayout, so the posted runnables leave the window's
        // handler.
        _displayAnimator.onDetached();
        super.onDetachedFromWindow();
    }
}
