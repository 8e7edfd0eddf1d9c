package com.ralvavan.playerscreen.screenview.comicnavigation;

import java.util.EventObject;

/**
 * Sent by an AFComicNavigationModel when its position changed; the source is the model.
 */
public class AFComicNavigationChangedEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final AFComicNavigationModel.DirectionReading _directionReading;

    public AFComicNavigationChangedEvent(AFComicNavigationModel source, AFComicNavigationModel.DirectionReading directionReading) {
        super(source);
        _directionReading = directionReading;
    }

    public AFComicNavigationModel.DirectionReading getDirectionReading() {
        return _directionReading;
    }
}
