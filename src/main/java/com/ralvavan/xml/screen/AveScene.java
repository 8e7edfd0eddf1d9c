package com.ralvavan.xml.screen;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * A scene of a page: a zone of the page image, in page image pixels, holding its shots in reading
 * order.
 */
public class AveScene {
    private String _sceneID;
    private RectF _sceneBounds;
    /**
     * In reading order; getShots returns this live list.
     */
    private List<AveShot> _shots = new ArrayList<AveShot>();

    public AveScene() {
    }

    public String getSceneID() {
        return _sceneID;
    }

    public void setSceneID(String sceneID) {
        _sceneID = sceneID;
    }

    /**
     * Bounds in pixels of the page image.
     */
    public RectF getSceneBounds() {
        return _sceneBounds;
    }

    public void setSceneBounds(RectF sceneBounds) {
        _sceneBounds = sceneBounds;
    }

    public List<AveShot> getShots() {
        return _shots;
    }

    public void addShot(AveShot shot) {
        _shots.add(shot);
    }

    public AveShot getFirstShot() {
        // Null when the scene has no shot. The parser adds shots only from shot elements.
        return _shots.isEmpty() ? null : _shots.get(0);
    }

    public AveShot getLastShot() {
        return _shots.isEmpty() ? null : _shots.get(_shots.size() - 1);
    }

    public int indexOfShot(String shotID) {
        for (int i = 0; i < _shots.size(); i++) {
            // The first match wins when ids repeat; a null shot id here throws
            // NullPointerException.
            if (_shots.get(i).getShotID().equals(shotID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The shot after the given one in this scene, or null when it is the last or unknown.
     */
    public AveShot getNextShot(String shotID) {
        int index = indexOfShot(shotID);
        // Unknown id (-1) and last index both give null.
        return (index >= 0 && index + 1 < _shots.size()) ? _shots.get(index + 1) : null;
    }

    /**
     * The shot before the given one in this scene, or null when it is the first or unknown.
     */
    public AveShot getPreviousShot(String shotID) {
        int index = indexOfShot(shotID);
        // index > 0 excludes both the first shot (0) and an unknown id (-1).
        return index > 0 ? _shots.get(index - 1) : null;
    }

    @Override
    public String toString() {
        return "scene " + _sceneID + " " + _sceneBounds + " " + _shots;
    }
}
