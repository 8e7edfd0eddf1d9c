package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * An image of a page, a collection or the gallery. Besides its display options it carries free
 * properties (e.g. "author") the gallery sorts and groups by.
 */
public class LEImageDescription extends LayoutElementDescription {

    private static final long serialVersionUID = 1L;

    /**
     * Kept together with _filePath: setFileName and setFileSource set both, but setFilePath
     * changes only the path.
     */
    private String _fileName;
    private String _filePath;
    private String _caption;
    private String _displayName;
    /**
     * 1 keeps the image at its normal size in the gallery strip.
     */
    private float _galleryScale = 1f;
    private int _cellBackgroundColor;
    private boolean _fullScreen;
    private boolean _isButton;
    private boolean _panZoom;
    private boolean _transparentInLayout;
    /**
     * Each clone gets its own copy of this map, so properties set on a clone stay off the
     * original.
     */
    private HashMap<String, String> _properties = new HashMap<String, String>();

    public LEImageDescription() {
        super();
    }

    /**
     * Sets the image file, relative to the document folder.
     */
    public void setFileName(String documentPath, String fileName) {
        _fileName = fileName;
        if (fileName == null) {
            _filePath = null;
        } else if (documentPath == null || documentPath.length() == 0) {
            _filePath = fileName;
        } else {
            _filePath = documentPath + File.separator + fileName;
        }
    }

    /** @return the file name as given (relative to the document folder) */
    public String getFileName() {
        return _fileName;
    }

    /** @return the absolute path of the image file */
    public String getFilePath() {
        return _filePath;
    }

    public void setFilePath(String filePath) {
        _filePath = filePath;
    }

    /**
     * Sets the image file from a parsed file source.
     */
    public void setFileSource(FileSource fileSource) {
        if (fileSource != null) {
            _fileName = fileSource.getRelativePath();
            _filePath = fileSource.getAbsoluteFilePath();
        }
    }

    public String getCaption() {
        return _caption;
    }

    public void setCaption(String caption) {
        _caption = caption;
    }

    /**
     * @return the name identifying the image in the gallery (the file name when none was set)
     */
    public String getDisplayName() {
        return _displayName != null ? _displayName : _fileName;
    }

    public void setDisplayName(String displayName) {
        _displayName = displayName;
    }

    /** @return the relative size of the image in the gallery strip */
    public float getGalleryScale() {
        return _galleryScale;
    }

    public void setGalleryScale(float galleryScale) {
        _galleryScale = galleryScale;
    }

    public int getCellBackgroundColor() {
        return _cellBackgroundColor;
    }

    public void setCellBackgroundColor(int cellBackgroundColor) {
        _cellBackgroundColor = cellBackgroundColor;
    }

    public boolean isFullScreen() {
        return _fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        _fullScreen = fullScreen;
    }

    public boolean isButton() {
        return _isButton;
    }

    public void setIsButton(boolean isButton) {
        _isButton = isButton;
    }

    public boolean isPanZoom() {
        return _panZoom;
    }

    public void setPanZoom(boolean panZoom) {
        _panZoom = panZoom;
    }

    public boolean isTransparentInLayout() {
        return _transparentInLayout;
    }

    public void setTransparentInLayout(boolean transparentInLayout) {
        _transparentInLayout = transparentInLayout;
    }

    /**
     * @return the value of a free property (e.g. "author"), or null
     */
    public String getProperty(String key) {
        return _properties.get(key);
    }

    public void setProperty(String key, String value) {
        _properties.put(key, value);
    }

    /**
     * Returns the map itself, so changes made through it change this element.
     */
    public Map<String, String> getProperties() {
        return _properties;
    }

    /**
     * Two image descriptions are equal when they have the same id, file and display name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LEImageDescription)) {
            return false;
        }
        LEImageDescription other = (LEImageDescription) o;
        return same(getID(), other.getID()) && same(_filePath, other._filePath) && same(getDisplayName(), other.getDisplayName());
    }

    @Override
    public int hashCode() {
        int h = getID() == null ? 0 : getID().hashCode();
        h = 31 * h + (_filePath == null ? 0 : _filePath.hashCode());
        h = 31 * h + (getDisplayName() == null ? 0 : getDisplayName().hashCode());
        return h;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public Object clone() {
        // The copy gets its own properties map; the keys and values are strings, so sharing them
        // is harmless.
        LEImageDescription elem = (LEImageDescription) super.clone();
        elem._properties = new HashMap<String, String>(_properties);
        return elem;
    }
}
