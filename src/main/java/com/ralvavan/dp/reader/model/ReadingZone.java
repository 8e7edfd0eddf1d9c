package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One zone (scene) of a reading motion, relative to its spread (0..1), with the shots it
 * contains.
 */
public class ReadingZone implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Never null: setZone replaces null with an empty rectangle, so readers need not check it.
     */
    private Constants.Rect _zone = new Constants.Rect();
    private String _sceneID;
    /**
     * setType stores null as given, unlike setZone.
     */
    private Constants.ReadingZoneType _type = Constants.ReadingZoneType.ReadingZoneTypeDefault;
    /**
     * Both collections are filled in place by callers. Nothing keeps the shot ids and the
     * rectangle keys in step, so a shot may have no rectangle.
     */
    private final List<String> _shots = new ArrayList<String>();
    private final Map<String, Constants.Rect> _shotRects = new HashMap<String, Constants.Rect>();

    public Constants.Rect getZone() {
        return _zone;
    }

    /** A null zone (unknown scene) is kept as an empty rectangle. */
    public void setZone(Constants.Rect zone) {
        _zone = zone != null ? zone : new Constants.Rect();
    }

    public String getSceneID() {
        return _sceneID;
    }

    public void setSceneID(String sceneID) {
        _sceneID = sceneID;
    }

    public Constants.ReadingZoneType getType() {
        return _type;
    }

    public void setType(Constants.ReadingZoneType type) {
        _type = type;
    }

    /** Ids of the shots of the zone, in document order. */
    public List<String> getShots() {
        return _shots;
    }

    /** Rectangles of the shots, by shot id. */
    public Map<String, Constants.Rect> getShotRects() {
        return _shotRects;
    }
}
