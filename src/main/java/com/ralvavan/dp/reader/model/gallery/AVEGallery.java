package com.ralvavan.dp.reader.model.gallery;

import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The document gallery: its images, the sorts it offers and its skin. Images are kept in the order
 * of the current sort; consecutive images with the same sort value form a group.
 */
public class AVEGallery implements Serializable {

    private static final long serialVersionUID = 1L;

    private String _xmlPath;
    private AVEGalleryDescription _galleryDescription;
    /**
     * Order changes in place with each sortImagesBy call; getPositionOf indexes depend on the
     * current sort.
     */
    private List<LEImageDescription> _images = new ArrayList<LEImageDescription>();
    private List<AVEGallerySort> _sorts = new ArrayList<AVEGallerySort>();
    /** Image property key of the current sort, null while unsorted. */
    private String _currentSort;

    public AVEGallery(String galleryXmlPath) {
        _xmlPath = galleryXmlPath;
    }

    public String getXmlPath() {
        return _xmlPath;
    }

    /**
     * Null images are dropped, so every list element is non-null.
     */
    public void addImageDescription(LEImageDescription image) {
        if (image != null) {
            _images.add(image);
        }
    }

    /** @return the live list of images, in the current sort order */
    public List<LEImageDescription> getImageCollection() {
        return _images;
    }

    public void addSort(AVEGallerySort sort) {
        if (sort != null) {
            _sorts.add(sort);
        }
    }

    public List<AVEGallerySort> getSorts() {
        return _sorts;
    }

    /** @return the first sort with that name, or null */
    public AVEGallerySort getSortNamed(String name) {
        for (AVEGallerySort sort : _sorts) {
            // A sort with a null name never matches, even when looking up null.
            if (sort.getName() != null && sort.getName().equals(name)) {
                return sort;
            }
        }
        return null;
    }

    public AVEGalleryDescription getGalleryDescription() {
        return _galleryDescription;
    }

    public void setGalleryDescription(AVEGalleryDescription galleryDescription) {
        _galleryDescription = galleryDescription;
    }

    /**
     * @return the index of the first image with that display name, or -1
     */
    public int getPositionOf(String displayName) {
        for (int i = 0; i < _images.size(); i++) {
            String name = _images.get(i).getDisplayName();
            // A null display name never matches, so looking up null gives -1.
            if (name != null && name.equals(displayName)) {
                return i;
            }
        }
        return -1;
    }

    public String getCurrentSort() {
        return _currentSort;
    }

    /**
     * Sorts the images by the given property (stable, case-insensitive); images without a value
     * go last.
     */
    public void sortImagesBy(final String sortKey) {
        // Set before sorting because the comparator reads it through getDataCompared.
        _currentSort = sortKey;
        // Collections.sort is stable, so images with equal keys (ignoring case) keep their
        // insertion order within a group.
        Collections.sort(_images, new Comparator<LEImageDescription>() {
            @Override
            public int compare(LEImageDescription a, LEImageDescription b) {
                String va = getDataCompared(a);
                String vb = getDataCompared(b);
                if (va == null) {
                    // Nulls compare equal to each other and greater than any value, so all images
                    // without a value end up last.
                    return vb == null ? 0 : 1;
                } else if (vb == null) {
                    return -1;
                }
                return va.compareToIgnoreCase(vb);
            }
        });
    }

    /**
     * @return the value of the current sort property for that image (the grouping key), or null
     */
    public String getDataCompared(LEImageDescription image) {
        if (image == null || _currentSort == null) {
            return null;
        }
        return image.getProperty(_currentSort);
    }

    /**
     * @return the group skin of the image with that display name: the rank of its grouping key
     *         among the distinct keys, modulo the number of group skins; null when there is none
     */
    public AVEGalleryGroup getGroupOf(String displayName) {
        if (_galleryDescription == null || _galleryDescription.getGroups().isEmpty()) {
            return null;
        }
        // Unknown or null display names give -1 and no group.
        int position = getPositionOf(displayName);
        if (position < 0) {
            return null;
        }
        String key = getDataCompared(_images.get(position));
        // Distinct keys in the order they first appear; null counts as one key. Keys are compared
        // with equals here, so "Ann" and "ann" count as two keys although they sort together.
        List<String> keys = new ArrayList<String>();
        for (LEImageDescription image : _images) {
            String k = getDataCompared(image);
            if (!keys.contains(k)) {
                keys.add(k);
            }
        }
        List<AVEGalleryGroup> groups = _galleryDescription.getGroups();
        // The key came from an image in the list, so indexOf is never -1. E.g. keys [A, B, C] and
        // 2 skins: C has rank 2, and 2 % 2 = 0 gives the first skin.
        return groups.get(keys.indexOf(key) % groups.size());
    }

    /**
     * @return the largest gallery scale of the images, 1 when there is no positive one
     */
    public float getMaxGalleryScale() {
        // Starting at 0 ignores zero and negative scales; an empty gallery or no positive scale
        // gives 1.
        float max = 0f;
        for (LEImageDescription image : _images) {
            max = Math.max(max, image.getGalleryScale());
        }
        return max > 0f ? max : 1f;
    }
}
