/*
 * Single-method callback that receives each AFComicNavigationChangedEvent.
 */
package com.ralvavan.playerscreen.screenview.comicnavigation;

public interface AFOnComicNavigationListener {
    void onComicNavigationChanged(AFComicNavigationChangedEvent event);
}
