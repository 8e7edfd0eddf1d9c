package com.ralvavan.dp.reader.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * An article of the document: its pages, once per layout (orientation). In PDF documents an
 * article holds a single spread.
 */
public class Article {

    private String _id;
    private String _title;
    private String _resource;
    private final List<Layout> _layouts = new ArrayList<Layout>();

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getTitle() {
        return _title;
    }

    public void setTitle(String title) {
        _title = title;
    }

    /** Name of the zave part holding the article's files (may be null). */
    public String getResource() {
        return _resource;
    }

    public void setResource(String resource) {
        _resource = resource;
    }

    public List<Layout> getLayouts() {
        return _layouts;
    }

    /**
     * The layout built for the given description, else the first layout (null when the article
     * has none).
     */
    public Layout getLayout(LayoutDescription layoutDescription) {
        for (Layout layout : _layouts) {
            if (layout.getLayoutDescription() == layoutDescription) {
                return layout;
            }
        }
        return _layouts.isEmpty() ? null : _layouts.get(0);
    }

    /** Best layout of this article for the screen orientation of the context. */
    public LayoutDescription getBestLayout(Context context) {
        List<LayoutDescription> descriptions = new ArrayList<LayoutDescription>();
        for (Layout layout : _layouts) {
            if (layout.getLayoutDescription() != null) {
                descriptions.add(layout.getLayoutDescription());
            }
        }
        return LayoutDescription.getBestLayout(context, descriptions);
    }

    /** Pages of the best layout (empty when the article has no layout). */
    public List<Page> getPages(Context context) {
        Layout layout = getLayout(getBestLayout(context));
        return layout != null ? layout.getPages() : new ArrayList<Page>();
    }

    /** Page of the best layout at the index, or null when out of range. */
    public Page getPage(Context context, int index) {
        List<Page> pages = getPages(context);
        if (index < 0 || index >= pages.size()) {
            return null;
        }
        return pages.get(index);
    }

    /**
     * The page of this article shown on screen (its status says so), else its first page; null
     * when the article has no page.
     */
    public Page getCurrentPage(Context context) {
        List<Page> pages = getPages(context);
        for (Page page : pages) {
            if (page.getStatus().isCurrentPage()) {
                return page;
            }
        }
        return pages.isEmpty() ? null : pages.get(0);
    }

    /** Number of pages of the article (in its first layout; every layout has the same pages). */
    public int getNbrTotalPages() {
        return _layouts.isEmpty() ? 0 : _layouts.get(0).getPages().size();
    }
}
