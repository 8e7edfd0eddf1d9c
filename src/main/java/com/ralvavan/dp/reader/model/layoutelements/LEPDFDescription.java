package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * A page of a PDF file drawn in tiles. The source rect is the part of the PDF page shown, relative
 * to it (0..1).
 */
public class LEPDFDescription extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    private FileSource _fileSource;
    /**
     * Zero until set.
     */
    private int _pageIndex;
    private boolean _tileOnlyWhenScaledEnabled;
    /**
     * Null means no image is drawn under the tiles.
     */
    private String _backgroundImagePath;
    /**
     * Defaults to the whole PDF page. The setter stores any rect as given, null included.
     */
    private Constants.Rect _srcRect = new Constants.Rect(0.0, 0.0, 1.0, 1.0);

    public LEPDFDescription() {
        super();
    }

    public FileSource getFileSource() {
        return _fileSource;
    }

    public void setFileSource(FileSource fileSource) {
        _fileSource = fileSource;
    }

    /** @return the index of the page in the PDF file */
    public int getPageIndex() {
        return _pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        _pageIndex = pageIndex;
    }

    /**
     * @return true when tiles are rendered only once the page is zoomed (a preview image is shown
     *         otherwise)
     */
    public boolean isTileOnlyWhenScaledEnabled() {
        return _tileOnlyWhenScaledEnabled;
    }

    public void setTileOnlyWhenScaledEnabled(boolean tileOnlyWhenScaledEnabled) {
        _tileOnlyWhenScaledEnabled = tileOnlyWhenScaledEnabled;
    }

    /** @return an image shown under the tiles, or null */
    public String getBackgroundImagePath() {
        return _backgroundImagePath;
    }

    public void setBackgroundImagePath(String backgroundImagePath) {
        _backgroundImagePath = backgroundImagePath;
    }

    public Constants.Rect getSrcRect() {
        return _srcRect;
    }

    public void setSrcRect(Constants.Rect srcRect) {
        _srcRect = srcRect;
    }
}
