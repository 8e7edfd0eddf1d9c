package com.ralvavan.dp.reader.model.actions;

/**
 * Opens the document gallery: mode 1 full screen, mode 2 detail view, anything else the grid.
 */
public class AveActionStartGallery extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Values for _mode. Any value other than 1 or 2 opens the grid, like the default.
     */
    public static final int MODE_GRID = 0;
    public static final int MODE_FULLSCREEN = 1;
    public static final int MODE_DETAIL = 2;

    /** Display name of the image shown first. */
    private String _imageStarter;
    private int _mode = MODE_GRID;

    public AveActionStartGallery() {
        super(TYPE_START_GALLERY);
    }

    public String getImageStarter() {
        return _imageStarter;
    }

    public void setImageStarter(String imageStarter) {
        _imageStarter = imageStarter;
    }

    public int getMode() {
        return _mode;
    }

    public void setMode(int mode) {
        _mode = mode;
    }
}
