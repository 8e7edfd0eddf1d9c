/*
 * Holds the gallery's skin settings as plain mutable fields: colors and sizes as ints, folder and
 * image locations as strings, plus an ordered list of group skins. Each value has a getter and
 * setter pair with no checks, so whatever the loader stores is returned unchanged. AVEGallery
 * reads the group list to skin image groups, cycling through it by the rank of each group's sort
 * key.
 */
package com.ralvavan.dp.reader.model.gallery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Skin of the gallery (the <layout> part of the gallery XML). Image values are absolute file paths.
 */
public class AVEGalleryDescription implements Serializable {

    /**
     * A fixed serial version keeps Java serialization from deriving one from the class shape.
     * Change it only when stored instances must be rejected.
     */
    private static final long serialVersionUID = 1L;

    private String _folder;
    /**
     * Stays 0 when the skin never sets it, as do the other int fields below.
     */
    private int _backgroundColor;
    private String _backgroundImage;
    /**
     * The slider width is an int with no unit conversion or range check here.
     */
    private int _sliderWidth;
    private String _sliderImageLeft;
    private String _sliderImageRight;
    private String _sliderImageCursor;
    private int _textColorSortButton;
    private String _imageSortButton;
    private int _fullScreenBackgroundColor;
    private String _fullScreenButtonImage;
    private int _fullScreenCaptionColor;
    private String _fullscreenCaptionCSS;
    private String _imageDetailButton;
    private String _imageGalleryButton;
    private String _imageQuitButton;
    /**
     * The height shared by the group headers. It is 0 until set.
     */
    private int _groupsHeight;
    /**
     * Created with the object, so getGroups never returns null. Order matters, because
     * AVEGallery.getGroupOf picks a group by index.
     */
    private List<AVEGalleryGroup> _groups = new ArrayList<AVEGalleryGroup>();

    /** @return the skin folder (absolute) */
    public String getFolder() {
        return _folder;
    }

    public void setFolder(String folder) {
        _folder = folder;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        _backgroundColor = backgroundColor;
    }

    public String getBackgroundImage() {
        return _backgroundImage;
    }

    public void setBackgroundImage(String backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    public int getSliderWidth() {
        return _sliderWidth;
    }

    public void setSliderWidth(int sliderWidth) {
        _sliderWidth = sliderWidth;
    }

    public String getSliderImageLeft() {
        return _sliderImageLeft;
    }

    public void setSliderImageLeft(String sliderImageLeft) {
        _sliderImageLeft = sliderImageLeft;
    }

    public String getSliderImageRight() {
        return _sliderImageRight;
    }

    public void setSliderImageRight(String sliderImageRight) {
        _sliderImageRight = sliderImageRight;
    }

    public String getSliderImageCursor() {
        return _sliderImageCursor;
    }

    public void setSliderImageCursor(String sliderImageCursor) {
        _sliderImageCursor = sliderImageCursor;
    }

    public int getTextColorSortButton() {
        return _textColorSortButton;
    }

    public void setTextColorSortButton(int textColorSortButton) {
        _textColorSortButton = textColorSortButton;
    }

    public String getImageSortButton() {
        return _imageSortButton;
    }

    public void setImageSortButton(String imageSortButton) {
        _imageSortButton = imageSortButton;
    }

    public int getFullScreenBackgroundColor() {
        return _fullScreenBackgroundColor;
    }

    public void setFullScreenBackgroundColor(int fullScreenBackgroundColor) {
        _fullScreenBackgroundColor = fullScreenBackgroundColor;
    }

    public String getFullScreenButtonImage() {
        return _fullScreenButtonImage;
    }

    public void setFullScreenButtonImage(String fullScreenButtonImage) {
        _fullScreenButtonImage = fullScreenButtonImage;
    }

    public int getFullScreenCaptionColor() {
        return _fullScreenCaptionColor;
    }

    public void setFullScreenCaptionColor(int fullScreenCaptionColor) {
        _fullScreenCaptionColor = fullScreenCaptionColor;
    }

    public String getFullscreenCaptionCSS() {
        return _fullscreenCaptionCSS;
    }

    public void setFullscreenCaptionCSS(String fullscreenCaptionCSS) {
        _fullscreenCaptionCSS = fullscreenCaptionCSS;
    }

    public String getImageDetailButton() {
        return _imageDetailButton;
    }

    public void setImageDetailButton(String imageDetailButton) {
        _imageDetailButton = imageDetailButton;
    }

    public String getImageGalleryButton() {
        return _imageGalleryButton;
    }

    public void setImageGalleryButton(String imageGalleryButton) {
        _imageGalleryButton = imageGalleryButton;
    }

    public String getImageQuitButton() {
        return _imageQuitButton;
    }

    public void setImageQuitButton(String imageQuitButton) {
        _imageQuitButton = imageQuitButton;
    }

    public int getGroupsHeight() {
        return _groupsHeight;
    }

    public void setGroupsHeight(int groupsHeight) {
        _groupsHeight = groupsHeight;
    }

    /** @return the group skins, in order, never null */
    public List<AVEGalleryGroup> getGroups() {
        // Returns the live list, so changes made by callers affect this description.
        // AVEGallery.getGroupOf treats an empty list as "no group skin" and returns null.
        return _groups;
    }

    /**
     * Null groups are dropped and duplicates are kept. Skins are reused in a cycle: with 2 groups
     * and 3 distinct sort keys, AVEGallery.getGroupOf gives key ranks 0, 1 and 2 the groups 0, 1
     * and 0.
     */
    public void addAveGroup(AVEGalleryGroup group) {
        if (group != null) {
            _groups.add(group);
        }
    }
}
