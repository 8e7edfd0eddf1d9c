package com.ralvavan.dp.reader.readingmotion;

/**
 * Listener of the {@link ReadingMotionNavigator}.
 */
public interface OnReadingMotionNavigationListener {

    /**
     * The navigation reached the end (or the start, going backward) of the reading motions.
     */
    public void onRMNavigationEnded();

    /**
     * The page has arrived on a new step of the navigation.
     */
    public void onMoveToReadingMotion();
}
