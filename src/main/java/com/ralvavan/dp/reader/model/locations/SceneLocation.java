/*
 * Reader location naming a scene by its id; after the no-argument constructor the id stays null
 * until setSceneId is called.
 */
package com.ralvavan.dp.reader.model.locations;

/**
 * Starts at a scene of the document.
 */
public class SceneLocation extends ReaderLocation {

    private static final long serialVersionUID = 1L;

    private String _sceneId;

    public SceneLocation() {
    }

    public SceneLocation(String sceneId) {
        _sceneId = sceneId;
    }

    public String getSceneId() {
        return _sceneId;
    }

    public void setSceneId(String sceneId) {
        _sceneId = sceneId;
    }
}
