package com.ralvavan.dp.reader.model.gallery;

import java.io.Serializable;

/**
 * One sort offered by the gallery: a display name and the image property it sorts and groups by.
 */
public class AVEGallerySort implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _name;
    private String _sort;

    /**
     * Leaves name and key null; a sort with a null name is never found by AVEGallery.getSortNamed.
     */
    public AVEGallerySort() {
    }

    public AVEGallerySort(String name, String sort) {
        _name = name;
        _sort = sort;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    /**
     * @return the image property key (e.g. "author")
     */
    public String getSort() {
        // Matches image properties as given, case included.
        return _sort;
    }

    public void setSort(String sort) {
        _sort = sort;
    }
}
