package com.ralvavan.dp.reader.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A double page (or a page grouping several sub-pages side by side). With no sub-page the spread
 * is itself the page. Its size, page index, preview and thumbnail fall back to those of its
 * sub-pages when the spread element gave none.
 */
public class Spread extends Page {

    private static final long serialVersionUID = 1L;

    /** Separator used when joining the values of the sub-pages (see SpreadHelper.splitString). */
    public static final String JOIN_SEPARATOR = ",";

    private final List<Page> _pages = new ArrayList<Page>();

    public Spread() {
        super();
    }

    /** Sub-pages, left to right; empty when the spread is itself the page. */
    public List<Page> getPages() {
        return _pages;
    }

    /**
     * The spread's own size, else the sub-pages side by side: sum of their widths, largest height.
     */
    @Override
    public Constants.Size getSize() {
        // The spread's own size wins even when it has sub-pages. With no sub-page the spread is
        // itself the page.
        if (hasOwnSize() || _pages.isEmpty()) {
            return super.getSize();
        }
        // Example: sub-pages of 600x800 and 600x850 give 1200x850.
        double width = 0;
        double height = 0;
        for (Page page : _pages) {
            width += page.getSize().width;
            height = Math.max(height, page.getSize().height);
        }
        return new Constants.Size(width, height);
    }

    /** X offset of the sub-page at the index, in page units (sum of the widths before it). */
    public double getXPositionForPage(int index) {
        double x = 0;
        // Clamped: an index past the end gives the full width, and 0 or a negative index gives 0.
        // With widths 600 and 600, index 1 gives 600.
        int count = Math.min(index, _pages.size());
        for (int i = 0; i < count; i++) {
            x += _pages.get(i).getSize().width;
        }
        return x;
    }

    /** X origin of the sub-page at the index inside the spread, in page units. */
    public double getOffsetXForPageAtIndex(int index) {
        return getXPositionForPage(index);
    }

    /** The spread's page index, else those of its sub-pages joined by ",". */
    @Override
    public String getPageIndex() {
        String own = super.getPageIndex();
        // Only null falls back to the sub-pages; an empty string is returned as the spread's own
        // value.
        if (own != null || _pages.isEmpty()) {
            return own;
        }
        List<String> values = new ArrayList<String>();
        for (Page page : _pages) {
            values.add(page.getPageIndex());
        }
        // Example: sub-page indexes "4" and "5" give "4,5". Sub-pages without an index are
        // skipped.
        return join(values);
    }

    /** The spread's preview(s), else those of its sub-pages joined by ",". */
    @Override
    public String getPreviewFilePath() {
        String own = super.getPreviewFilePath();
        if (own != null || _pages.isEmpty()) {
            return own;
        }
        List<String> values = new ArrayList<String>();
        for (Page page : _pages) {
            values.add(page.getPreviewFilePath());
        }
        return join(values);
    }

    /**
     * The spread's thumbnail(s), else those of its sub-pages joined by ",", else the default of
     * the spread (its preview or backgrounds, which belong to the spread, not to the sub-pages).
     */
    @Override
    public String getThumbnailFilePath() {
        // Sub-pages are asked only for their own thumbnails, so no sub-page default is mixed in.
        // With no sub-page, or none with a thumbnail, the spread's default applies.
        String own = getOwnThumbnailFilePath();
        if (own != null) {
            return own;
        }
        List<String> values = new ArrayList<String>();
        for (Page page : _pages) {
            values.add(page.getOwnThumbnailFilePath());
        }
        String joined = join(values);
        return joined != null ? joined : SpreadHelper.getDefaultThumbnailFilePath(this);
    }

    /** Joins the non-empty values; null when there is none. */
    private static String join(List<String> values) {
        // Null and empty values are skipped: "a", null, "b" gives "a,b".
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (value == null || value.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(JOIN_SEPARATOR);
            }
            sb.append(value);
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
