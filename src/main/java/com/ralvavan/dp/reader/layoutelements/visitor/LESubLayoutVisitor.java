package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;

/**
 * Visits the sub-layout elements of a page.
 */
public interface LESubLayoutVisitor {

    /**
     * Called with each sub-layout element the visit reaches.
     */
    public void visit(LESubLayout layoutElement);
}
