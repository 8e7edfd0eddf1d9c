package com.ralvavan.xml.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of a comic: one image file (relative to the comic folder), its pixel size, and its scenes
 * in reading order.
 */
public class AvePage {
    private String _pageID;
    private String _fileName;
    private int _width;
    private int _height;
    /**
     * In reading order; getScenes returns this live list.
     */
    private List<AveScene> _scenes = new ArrayList<AveScene>();

    public AvePage() {
    }

    public String getPageID() {
        return _pageID;
    }

    public void setPageID(String pageID) {
        _pageID = pageID;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public int getWidth() {
        return _width;
    }

    public void setWidth(int width) {
        _width = width;
    }

    public int getHeight() {
        return _height;
    }

    public void setHeight(int height) {
        _height = height;
    }

    public List<AveScene> getScenes() {
        return _scenes;
    }

    public void addScene(AveScene scene) {
        _scenes.add(scene);
    }

    public AveScene getFirstScene() {
        // Null for a page without scenes; the parser always gives its pages at least one.
        return _scenes.isEmpty() ? null : _scenes.get(0);
    }

    public AveScene getLastScene() {
        return _scenes.isEmpty() ? null : _scenes.get(_scenes.size() - 1);
    }

    public AveScene getScene(String sceneID) {
        int index = indexOfScene(sceneID);
        return index >= 0 ? _scenes.get(index) : null;
    }

    public int indexOfScene(String sceneID) {
        for (int i = 0; i < _scenes.size(); i++) {
            // The first match wins when ids repeat; null scene ids here throw
            // NullPointerException.
            if (_scenes.get(i).getSceneID().equals(sceneID)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The scene after the given one on this page, or null when it is the last or unknown.
     */
    public AveScene getNextScene(String sceneID) {
        int index = indexOfScene(sceneID);
        // Unknown id (-1) and last index both give null.
        return (index >= 0 && index + 1 < _scenes.size()) ? _scenes.get(index + 1) : null;
    }

    /**
     * The scene before the given one on this page, or null when it is the first or unknown.
     */
    public AveScene getPreviousScene(String sceneID) {
        int index = indexOfScene(sceneID);
        // index > 0 excludes both the first scene (0) and an unknown id (-1).
        return index > 0 ? _scenes.get(index - 1) : null;
    }

    @Override
    public String toString() {
        // Lists every scene with its shots, so the text grows with the page.
        return "page " + _pageID + " (" + _fileName + " " + _width + "x" + _height + ") " + _scenes;
    }
}
