package com.ralvavan.utils.widgets.viewpager;

/**
 * An interface to use with a GenPagerAdapter. Every item of the GenPagerAdapter's View need to implement this interface to update its model if needed
 */
public interface PagerItemListener<T> {
    /**
     * Called once for each page creation, with the list element at that page's position.
     */
    void updateModel(T item);
}
