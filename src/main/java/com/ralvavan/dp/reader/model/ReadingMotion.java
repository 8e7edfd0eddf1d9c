/*
 * Models one spread's guided-reading path: a type code, the id of its page, an ordered list of
 * zones, an optional overlay description, and links to the motions of the neighbouring spreads,
 * which together form a doubly linked chain.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A guided-reading path over the zones of one spread, chained to the motions of the previous and
 * next spreads. Type "711" is smart reading, "730" smart zoom.
 */
public class ReadingMotion implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_SMART_READING = "711";
    public static final String TYPE_SMART_ZOOM = "730";

    /**
     * Starts as smart reading, and setType restores that code on null; this is what keeps getType
     * non-null.
     */
    private String _type = TYPE_SMART_READING;
    private String _pageID;
    /**
     * Final and returned as is by getReadingZones, so callers fill and reorder this list in place;
     * it is never replaced.
     */
    private final List<ReadingZone> _readingZones = new ArrayList<ReadingZone>();
    private ReadingMotion _nextReadingMotion;
    private ReadingMotion _previousReadingMotion;
    private ReadingMotionDescription _readingMotionDescription;

    /** Never null. */
    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type != null ? type : TYPE_SMART_READING;
    }

    public String getPageID() {
        return _pageID;
    }

    public void setPageID(String pageID) {
        _pageID = pageID;
    }

    public List<ReadingZone> getReadingZones() {
        return _readingZones;
    }

    public ReadingMotion getNextReadingMotion() {
        return _nextReadingMotion;
    }

    /**
     * Sets only this side of the link; the other motion's previous link must be set separately to
     * keep the chain consistent both ways.
     */
    public void setNextReadingMotion(ReadingMotion nextReadingMotion) {
        _nextReadingMotion = nextReadingMotion;
    }

    public ReadingMotion getPreviousReadingMotion() {
        return _previousReadingMotion;
    }

    public void setPreviousReadingMotion(ReadingMotion previousReadingMotion) {
        _previousReadingMotion = previousReadingMotion;
    }

    public ReadingMotionDescription getReadingMotionDescription() {
        return _readingMotionDescription;
    }

    public void setReadingMotionDescription(ReadingMotionDescription readingMotionDescription) {
        _readingMotionDescription = readingMotionDescription;
    }
}
