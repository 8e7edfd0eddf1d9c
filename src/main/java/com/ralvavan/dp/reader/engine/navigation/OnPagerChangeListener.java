package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.ITouchEventWell;

/**
 * Told when a {@link Pager} has settled on a slot. eventWell is the touch receiver that moved it,
 * or null when the move came from code.
 */
public interface OnPagerChangeListener {

    /**
     * index is the current slot; also sent when a request left the pager where it was.
     */
    void isAtIndex(Pager sender, int index, ITouchEventWell eventWell);
}
