package com.ralvavan.dp.reader.engine;

/**
 * Told when the reader shows another page, by gesture or by navigation.
 */
public interface OnPageChangeListener {

    void onPageSelected(ReaderViewAbs sender, int articleIndex, int pageIndex, boolean isChangedByGesture,
            ReaderViewAbs.NavigationDirection direction);
}
