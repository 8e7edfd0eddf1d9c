/*
 * Holds one media of the document: its id, type, size and a map from language to file name.
 * setFileForLocal fills the map, and a later call for the same language replaces the earlier file.
 * getFileForLocal resolves a language through up to three fallbacks.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A media of the document (<medias>), with one file per language.
 */
public class Media implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _id;
    private Constants.MediaType _mediaType = Constants.MediaType.MediaTypeUnknown;
    private Constants.Size _size = new Constants.Size();
    private String _defaultLocale;
    /**
     * A HashMap, so the "any file" fallback takes whichever entry iteration yields first, not the
     * first one added.
     */
    private final Map<String, String> _filesByLocale = new HashMap<String, String>();

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public Constants.MediaType getMediaType() {
        return _mediaType;
    }

    public void setMediaType(Constants.MediaType mediaType) {
        _mediaType = mediaType;
    }

    public Constants.Size getSize() {
        return _size;
    }

    public void setSize(Constants.Size size) {
        _size = size;
    }

    public String getDefaultLocale() {
        return _defaultLocale;
    }

    public void setDefaultLocale(String defaultLocale) {
        _defaultLocale = defaultLocale;
    }

    public void setFileForLocal(String fileName, String lang) {
        _filesByLocale.put(lang, fileName);
    }

    /**
     * File for the given language, else the default language's, else any file (null if none).
     */
    public String getFileForLocal(String lang) {
        // With files for "en" and "fr" and default "en", asking for "de" misses here and returns
        // the "en" file next; a null language is just a key HashMap accepts.
        String file = _filesByLocale.get(lang);
        if (file == null) {
            file = _filesByLocale.get(_defaultLocale);
        }
        // Reached only when neither the language nor the default has a file; an empty map returns
        // null.
        if (file == null && !_filesByLocale.isEmpty()) {
            file = _filesByLocale.values().iterator().next();
        }
        return file;
    }
}
