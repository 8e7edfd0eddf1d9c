package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One layout of a document: a screen orientation and design size, with its browse bar. A layout
 * without size (0 x 0) fits every orientation.
 */
public class LayoutDescription {

    public static final int ORIENTATION_ANY = 0;
    public static final int ORIENTATION_LANDSCAPE = 1;
    public static final int ORIENTATION_PORTRAIT = 2;

    private String _id;
    private Constants.Size _size = new Constants.Size();
    /** -1: derived from the size. */
    private int _orientation = -1;
    private BrowseBarDescription _browseBar;

    public LayoutDescription() {
    }

    public LayoutDescription(String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    /** Design size of the layout; 0 x 0 when unset. Never null. */
    public Constants.Size getSize() {
        return _size;
    }

    public void setSize(Constants.Size size) {
        // Null is replaced by 0 x 0 so getSize and getOrientation never dereference null.
        _size = size != null ? size : new Constants.Size();
    }

    /**
     * ORIENTATION_ANY, ORIENTATION_LANDSCAPE or ORIENTATION_PORTRAIT; unless set explicitly it
     * follows the size (wider than high is landscape).
     */
    public int getOrientation() {
        // Any explicit value of 0 or more wins over the size, even one outside the three
        // constants.
        if (_orientation >= 0) {
            return _orientation;
        }
        // A square, unsized or negative size has no orientation: 1024 x 768 is landscape, 768 x
        // 1024 portrait, 768 x 768 any.
        if (_size.width > 0 && _size.height > 0 && _size.width != _size.height) {
            return _size.width > _size.height ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
        }
        return ORIENTATION_ANY;
    }

    public void setOrientation(int orientation) {
        _orientation = orientation;
    }

    public boolean isLandscapeAvailable() {
        int o = getOrientation();
        return o == ORIENTATION_ANY || o == ORIENTATION_LANDSCAPE;
    }

    public boolean isPortraitAvailable() {
        int o = getOrientation();
        return o == ORIENTATION_ANY || o == ORIENTATION_PORTRAIT;
    }

    public BrowseBarDescription getBrowseBar() {
        return _browseBar;
    }

    public void setBrowseBar(BrowseBarDescription browseBar) {
        _browseBar = browseBar;
    }

    public boolean isStackBarEnabled() {
        // Null or any other browse bar type means no stack bar.
        return _browseBar instanceof StackBarDescription;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Best layout selection
    // /////////////////////////////////////////////////////////////////////////

    /**
     * True when the screen of the context is in landscape (by configuration, else by display size).
     */
    public static boolean isLandscape(Context context) {
        // Without a context the screen counts as portrait.
        if (context == null) {
            return false;
        }
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        // Any other configuration value falls through to the display size; a square display counts
        // as portrait.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return false;
        }
        Point size = DeviceUtils.getDisplaySize(context);
        return size.x > size.y;
    }

    /**
     * The layout matching the screen orientation of the context: first one made for that
     * orientation, else one fitting any orientation, else the first one. Candidates are taken in id
     * order so the choice is stable. Null when there is none.
     */
    public static LayoutDescription getBestLayout(Context context, Collection<LayoutDescription> layouts) {
        if (layouts == null || layouts.isEmpty()) {
            return null;
        }
        // Sorted on a copy so the caller's collection keeps its order.
        List<LayoutDescription> sorted = new ArrayList<LayoutDescription>(layouts);
        Collections.sort(sorted, new Comparator<LayoutDescription>() {
            @Override
            public int compare(LayoutDescription l, LayoutDescription r) {
                // A null id sorts as the empty string, so such layouts come first and the
                // comparison never throws.
                String a = l.getId() == null ? "" : l.getId();
                String b = r.getId() == null ? "" : r.getId();
                return a.compareTo(b);
            }
        });
        int wanted = isLandscape(context) ? ORIENTATION_LANDSCAPE : ORIENTATION_PORTRAIT;
        for (LayoutDescription l : sorted) {
            if (l.getOrientation() == wanted) {
                return l;
            }
        }
        for (LayoutDescription l : sorted) {
            if (l.getOrientation() == ORIENTATION_ANY) {
                return l;
            }
        }
        // Only layouts for the other orientation exist, e.g. only landscape ones on a portrait
        // screen: the first by id is used.
        return sorted.get(0);
    }
}
