package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;

/**
 * Visits the media elements (sound, video, animated image) of a page.
 */
public interface LayoutElementMediaVisitor {

    /**
     * Called with each media element, whatever its description type.
     */
    public void visit(LayoutElementMedia<?> layoutElement);
}
