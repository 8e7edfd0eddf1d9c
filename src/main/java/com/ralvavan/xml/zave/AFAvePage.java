package com.ralvavan.xml.zave;

import java.util.Collection;
import java.util.Vector;

/**
 * A page of a cinematic: its scenes in reading order.
 */
public class AFAvePage {
    private Vector<AFAveScene> _scenes = new Vector<AFAveScene>();

    public AFAvePage() {
    }

    public void addScene(AFAveScene scene) {
        // Null scenes are dropped, so sceneCount counts only real scenes.
        if (scene != null) {
            _scenes.add(scene);
        }
    }

    public int sceneCount() {
        return _scenes.size();
    }

    /**
     * A copy, so callers may change it without changing this page.
     */
    public Collection<AFAveScene> scenes() {
        return new Vector<AFAveScene>(_scenes);
    }

    public AFAveScene firstScene() {
        // Null when the page has no scene.
        return _scenes.isEmpty() ? null : _scenes.get(0);
    }

    /**
     * Null when the index is out of range.
     */
    public AFAveScene sceneAtIndex(int index) {
        return (index >= 0 && index < _scenes.size()) ? _scenes.get(index) : null;
    }

    @Override
    public String toString() {
        return "page " + _scenes.size() + " scenes";
    }
}
