package com.ralvavan.xml.zave;

/**
 * A group of transitions; _targets names the scenes it applies to (its key in its cinematic).
 */
public class AFAveSceneTransitionGroup {
    public String _targets;

    public AFAveSceneTransitionGroup(String targets) {
        // Stored as given; nothing here checks or splits the target list.
        _targets = targets;
    }
}
