/*
 * Holds the attributes of one reader entry as plain get and set properties, filled in by a caller
 * and read back later, with no checks or events. Besides single values, it keeps a table of
 * profile names keyed by integer id and a table of link maps keyed by a target name; each lookup
 * returns what was last stored for its key.
 */
package com.ralvavan.dp.reader.model;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 *         A class that represents a reader tag.
 *         Each reader can hold a number of informations about itself via
 *         a number of special keys/values.
 */
public class Reader {

    /**
     * These are the two named values for the engine type, but setEngineType accepts any int.
     */
    public static final int READER_REFLOW_ENGINE = 0;
    public static final int ZAVE_AMBDED_REFLOW_ENGINE = 1;

    private String _type;
    private String _id;
    private String _orientation;
    /**
     * Starts at DEFAULT_WIDTH by DEFAULT_HEIGHT, both -1, so a size that was never set reads as -1
     * by -1 rather than null; setSize can still replace it with null.
     */
    private Constants.Size _size = new Constants.Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    private String _documentFileName;
    private boolean _isStartReader;
    private String _templateName;
    private String _engineName;
    /**
     * New readers default to ZAVE_AMBDED_REFLOW_ENGINE (1), not READER_REFLOW_ENGINE (0).
     */
    private int _engineType = ZAVE_AMBDED_REFLOW_ENGINE;
    private SparseArray<String> _profiles = new SparseArray<String>();
    /**
     * Keyed by target name, and each value is a whole link map, so the inner keys of different
     * targets never mix.
     */
    private Map<String, Map<String, String>> _links = new HashMap<String, Map<String, String>>();
    private String _toc;
    private String _galleryPath;

    public static final int DEFAULT_WIDTH = -1;
    public static final int DEFAULT_HEIGHT = -1;

    public String getType() {
        return _type;
    }

    public void setType(String _type) {
        this._type = _type;
    }

    public String getId() {
        return _id;
    }

    public void setId(String _id) {
        this._id = _id;
    }

    public String getOrientation() {
        return _orientation;
    }

    public void setOrientation(String _orientation) {
        this._orientation = _orientation;
    }

    public Constants.Size getSize() {
        return _size;
    }

    public void setSize(Constants.Size size) {
        this._size = size;
    }

    public String getDocumentFileName() {
        return _documentFileName;
    }

    public void setDocumentFileName(String documentFileName) {
        _documentFileName = documentFileName;
    }

    public boolean isStartReader() {
        return _isStartReader;
    }

    public void setStartReader(boolean isStartReader) {
        this._isStartReader = isStartReader;
    }

    public Map<String, String> getLinks(String linksMapTarget) {
        // Returns null when no map was added for this target.
        return _links.get(linksMapTarget);
    }

    public void addLinks(String linksMapTarget, Map<String, String> linksMap) {
        // A second call with the same target replaces the earlier map rather than merging into it.
        _links.put(linksMapTarget, linksMap);
    }

    public void addProfile(int profileID, String profileName) {
        _profiles.put(profileID, profileName);
    }

    public String getTemplateName() {
        return _templateName;
    }

    public void setTemplateName(String _templateName) {
        this._templateName = _templateName;
    }

    public String getEngineName() {
        return _engineName;
    }

    public void setEngineName(String _engineName) {
        this._engineName = _engineName;
    }

    public int getEngineType() {
        return _engineType;
    }

    public void setEngineType(int _engineType) {
        this._engineType = _engineType;
    }

    public void setToc(String attributeValue) {
        _toc = attributeValue;
    }

    public String getToc() {
        return _toc;
    }

    public void setGallery(String attributeValue) {
        _galleryPath = attributeValue;
    }

    public String getGallery() {
        return _galleryPath;
    }
}
