package com.ralvavan.playerscreen.screenview.comicnavigation;

import com.ralvavan.xml.screen.AveComic;
import com.ralvavan.xml.screen.AvePage;
import com.ralvavan.xml.screen.AveScene;
import com.ralvavan.xml.screen.AveShot;

import java.util.ArrayList;
import java.util.List;

/**
 * The reading position in a comic: a page, a scene of it and, in shot navigation, a shot of the
 * scene (null while the whole scene is shown).
 *
 * The view may show several scenes (or shots) at once: it marks the last one shown in the reading
 * direction as the landmark. Going on in the same direction starts after the landmark; turning
 * back starts from the current one.
 */
public class AFComicNavigationModel {

    public enum DirectionReading {
        Back, Forward
    }

    private AveComic _comic;
    private int _pageIndex;
    private AveScene _currentScene;
    private AveShot _currentShot;
    private AveScene _landmarkScene;
    private AveShot _landmarkShot;
    private boolean _isShotNavigation;
    private boolean _isPageChanged;
    private DirectionReading _directionReading = DirectionReading.Forward;
    private List<AFOnComicNavigationListener> _listeners = new ArrayList<AFOnComicNavigationListener>();

    /**
     * Starts on the first scene of the first page; the comic must have a page with a scene.
     */
    public AFComicNavigationModel(AveComic comic) {
        _comic = comic;
        _pageIndex = 0;
        _currentScene = getCurrentPage().getFirstScene();
    }

    public void addComicNavigationListener(AFOnComicNavigationListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeComicNavigationListener(AFOnComicNavigationListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Moves to the given scene of the given page (the first scene when sceneID is null or not on
     * the page). An unknown page changes nothing.
     */
    public void setPositionInComic(String pageID, String sceneID) {
        int pageIndex = _comic.indexOfPage(pageID);
        if (pageIndex < 0) {
            return;
        }
        AvePage page = _comic.getPageAt(pageIndex);
        AveScene scene = sceneID != null ? page.getScene(sceneID) : null;
        DirectionReading direction = pageIndex < _pageIndex ? DirectionReading.Back : DirectionReading.Forward;
        boolean pageChanged = pageIndex != _pageIndex;
        _pageIndex = pageIndex;
        moveToScene(scene != null ? scene : page.getFirstScene(), pageChanged, direction);
    }

    public AveComic getComic() {
        return _comic;
    }

    public int getCurrentPageIndex() {
        return _pageIndex;
    }

    public AvePage getCurrentPage() {
        return _comic.getPageAt(_pageIndex);
    }

    /**
     * The page whose image is shown (its file name is relative to the comic folder).
     */
    public AvePage getCurrentPageReference() {
        return getCurrentPage();
    }

    public AveScene getCurrentScene() {
        return _currentScene;
    }

    /**
     * The shot shown in shot navigation, or null while the whole scene is shown.
     */
    public AveShot getCurrentShot() {
        return _isShotNavigation ? _currentShot : null;
    }

    public boolean isShotNavigation() {
        return _isShotNavigation;
    }

    public void setShotNavigation(boolean shotNavigation) {
        _isShotNavigation = shotNavigation;
        if (!shotNavigation) {
            _currentShot = null;
            _landmarkShot = null;
        }
    }

    public AveShot getLandmarkShot() {
        return _landmarkShot;
    }

    public void setLandmarkShot(AveShot landmarkShot) {
        _landmarkShot = landmarkShot;
    }

    public AveScene getLandmarkScene() {
        return _landmarkScene;
    }

    public void setLandmarkScene(AveScene landmarkScene) {
        _landmarkScene = landmarkScene;
    }

    public DirectionReading getDirectionReading() {
        return _directionReading;
    }

    /**
     * Whether the last change moved to another page.
     */
    public boolean isPageChanged() {
        return _isPageChanged;
    }

    /**
     * Next shot in shot navigation, else next scene, else first scene of the next page. Nothing
     * happens at the end of the comic.
     */
    public void forwardOneScene() {
        boolean sameDirection = _directionReading == DirectionReading.Forward;
        AveShot currentShot = getCurrentShot();
        if (_isShotNavigation) {
            AveShot next;
            if (currentShot == null) {
                next = _currentScene.getFirstShot();
            } else {
                AveShot base = (sameDirection && _landmarkShot != null) ? _landmarkShot : currentShot;
                next = _currentScene.getNextShot(base.getShotID());
            }
            if (next != null) {
                moveToShot(next, DirectionReading.Forward);
                return;
            }
        }
        AveScene base = (sameDirection && _landmarkScene != null && currentShot == null) ? _landmarkScene : _currentScene;
        AveScene next = getCurrentPage().getNextScene(base.getSceneID());
        if (next != null) {
            moveToScene(next, false, DirectionReading.Forward);
        } else {
            forwardOnePage();
        }
    }

    /**
     * Previous shot in shot navigation (then the whole scene), else previous scene, else last
     * scene of the previous page. Nothing happens at the start of the comic.
     */
    public void backOneScene() {
        boolean sameDirection = _directionReading == DirectionReading.Back;
        AveShot currentShot = getCurrentShot();
        if (currentShot != null) {
            AveShot base = (sameDirection && _landmarkShot != null) ? _landmarkShot : currentShot;
            AveShot previous = _currentScene.getPreviousShot(base.getShotID());
            if (previous != null) {
                moveToShot(previous, DirectionReading.Back);
            } else {
                // back from the first shot: the whole scene again
                _currentShot = null;
                _landmarkShot = null;
                changed(false, DirectionReading.Back);
            }
            return;
        }
        AveScene base = (sameDirection && _landmarkScene != null) ? _landmarkScene : _currentScene;
        AveScene previous = getCurrentPage().getPreviousScene(base.getSceneID());
        if (previous != null) {
            moveToScene(previous, false, DirectionReading.Back);
        } else if (_pageIndex > 0) {
            _pageIndex--;
            moveToScene(getCurrentPage().getLastScene(), true, DirectionReading.Back);
        }
    }

    /**
     * First scene of the next page; nothing on the last page.
     */
    public void forwardOnePage() {
        if (_pageIndex + 1 < _comic.getPageCount()) {
            _pageIndex++;
            moveToScene(getCurrentPage().getFirstScene(), true, DirectionReading.Forward);
        }
    }

    /**
     * First scene of the previous page; nothing on the first page.
     */
    public void backOnePage() {
        if (_pageIndex > 0) {
            _pageIndex--;
            moveToScene(getCurrentPage().getFirstScene(), true, DirectionReading.Back);
        }
    }

    private void moveToShot(AveShot shot, DirectionReading direction) {
        _currentShot = shot;
        _landmarkShot = null;
        changed(false, direction);
    }

    private void moveToScene(AveScene scene, boolean pageChanged, DirectionReading direction) {
        _currentScene = scene;
        _landmarkScene = null;
        _isShotNavigation = false;
        _currentShot = null;
        _landmarkShot = null;
        changed(pageChanged, direction);
    }

    private void changed(boolean pageChanged, DirectionReading direction) {
        _isPageChanged = pageChanged;
        _directionReading = direction;
        AFComicNavigationChangedEvent event = new AFComicNavigationChangedEvent(this, direction);
        for (AFOnComicNavigationListener listener : new ArrayList<AFOnComicNavigationListener>(_listeners)) {
            listener.onComicNavigationChanged(event);
        }
    }
}
