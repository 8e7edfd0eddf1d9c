package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of an article in one layout (orientation). In PDF documents the pages are Spreads.
 */
public class Layout {

    private LayoutDescription _layoutDescription;
    /**
     * Final: the list object never changes, only its contents.
     */
    private final List<Page> _pages = new ArrayList<Page>();

    public Layout(LayoutDescription layoutDescription) {
        _layoutDescription = layoutDescription;
    }

    public LayoutDescription getLayoutDescription() {
        return _layoutDescription;
    }

    public void setLayoutDescription(LayoutDescription layoutDescription) {
        _layoutDescription = layoutDescription;
    }

    /**
     * The live list: pages are added through it, and every holder of this layout sees the change.
     */
    public List<Page> getPages() {
        return _pages;
    }
}
