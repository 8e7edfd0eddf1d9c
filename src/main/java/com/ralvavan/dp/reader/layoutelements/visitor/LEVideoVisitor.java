/*
 * Callback for video elements, one call per element visited.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.video.LEVideo;

/**
 * Visits video elements.
 */
public interface LEVideoVisitor {

    public void visit(LEVideo layoutElement);
}
