package com.ralvavan.dp.reader.engine.navigation;

/**
 * Told about every scroll step of a {@link Pager}. Positions are logical: slot i starts at
 * i * pageSize. initialX / initialY give the position of the current slot.
 */
public interface OnPagerScrollListener {

    /**
     * Example: pageSize 1000 with slot 2 current gives initialX 2000, and x moves away from it.
     */
    void onPagerScroll(Pager sender, int initialX, int initialY, int x, int y, int oldx, int oldy, int pageSize);
}
