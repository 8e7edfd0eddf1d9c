package com.ralvavan.dp.reader.gallery;

/**
 * Buttons of the {@link GalleryNavigationBar}, implemented by the gallery activities.
 */
public interface GalleryNavigationBarListener {

    void onQuitButtonPressed();

    /**
     * The grid ignores this button and the detail view ignores its own detail button.
     */
    void onGalleryButtonPressed();

    void onFullscreenButtonPressed();

    void onDetailButtonPressed();
}
