/*
 * Holds a comic's id, title and its pages in the order they were added; the parser fills it, and
 * readers look pages up by position or by id.
 */
package com.ralvavan.xml.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * A comic made for screens: its pages in reading order.
 */
public class AveComic {
    private String _comicID;
    private String _title;
    private List<AvePage> _pages = new ArrayList<AvePage>();

    public AveComic() {
    }

    public String getComicID() {
        return _comicID;
    }

    public void setComicID(String comicID) {
        _comicID = comicID;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    public List<AvePage> getPages() {
        return _pages;
    }

    public void addPage(AvePage page) {
        _pages.add(page);
    }

    public int getPageCount() {
        return _pages.size();
    }

    /**
     * Out-of-range indexes, negative ones included, give null rather than an exception.
     */
    public AvePage getPageAt(int index) {
        return (index >= 0 && index < _pages.size()) ? _pages.get(index) : null;
    }

    /**
     * Linear search; when ids repeat the first page wins, and -1 means no page has that id.
     */
    public int indexOfPage(String pageID) {
        for (int i = 0; i < _pages.size(); i++) {
            if (_pages.get(i).getPageID().equals(pageID)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        return "comic " + _comicID + " \"" + _title + "\" " + _pages;
    }
}
