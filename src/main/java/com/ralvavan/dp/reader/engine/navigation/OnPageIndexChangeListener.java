package com.ralvavan.dp.reader.engine.navigation;

/**
 * Told when the page shown inside a spread of a {@link LayoutContainer} changes.
 */
public interface OnPageIndexChangeListener {

    /**
     * pageIndex is the page now shown within the spread of that container.
     */
    void onPageIndexChange(LayoutContainer layoutContainer, int pageIndex);
}
