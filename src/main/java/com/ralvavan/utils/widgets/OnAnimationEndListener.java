package com.ralvavan.utils.widgets;

import android.view.View;

/**
 * Told when a view has finished its appear or disappear animation.
 */
public interface OnAnimationEndListener {

    /**
     * Called from a posted runnable, after the state is already ADDED.
     */
    void onFinishedAppear(View sender);

    /**
     * Called after the view has left its parent; forceHide never calls it.
     */
    void onFinishedDisappear(View sender);
}
