package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;
import android.view.View;

import com.ralvavan.dp.reader.model.Page;

/**
 * Supplies the view laid over a page while its resources are still downloading (for example a
 * {@link PageProgressionOverlayView} bound to the page). The page slot removes it once the page's
 * resources are available.
 */
public interface ILayoutPagerPageOverlayFactory {

    /**
     * The returned view is added over that page and later removed by its slot, so one view cannot
     * serve two pages.
     */
    View createOverlayView(Context context, Page page);
}
