package com.ralvavan.dp.reader.model;

import java.io.Serializable;

/**
 * A named jump target: an article page, optionally a layout element of that page (a marker, a
 * sub-layout marker or an image of a collection).
 */
public class Anchor implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum AnchorType {
        /** The page itself. */
        Page,
        /** A marker element placed on the page. */
        Marker,
        /** A marker inside a sub-layout: the sub-layout scrolls to it once the page is shown. */
        SublayoutMarker,
        /** An image of a collection: the collection switches to getIndexInLayoutElement(). */
        ImgCollectionContentIndex
    }

    private final String _name;
    private int _articleIndex;
    private int _pageIndexInArticle;
    private String _layoutElementID;
    private int _indexInLayoutElement;
    private AnchorType _anchorType = AnchorType.Page;

    public Anchor(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public void setArticleIndex(int articleIndex) {
        _articleIndex = articleIndex;
    }

    public int getPageIndexInArticle() {
        return _pageIndexInArticle;
    }

    public void setPageIndexInArticle(int pageIndexInArticle) {
        _pageIndexInArticle = pageIndexInArticle;
    }

    public String getLayoutElementID() {
        return _layoutElementID;
    }

    public void setLayoutElementID(String layoutElementID) {
        _layoutElementID = layoutElementID;
    }

    public int getIndexInLayoutElement() {
        return _indexInLayoutElement;
    }

    public void setIndexInLayoutElement(int indexInLayoutElement) {
        _indexInLayoutElement = indexInLayoutElement;
    }

    public AnchorType getAnchorType() {
        return _anchorType;
    }

    public void setAnchorType(AnchorType anchorType) {
        _anchorType = anchorType;
    }
}
