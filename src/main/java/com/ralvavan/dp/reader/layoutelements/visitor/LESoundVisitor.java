/*
 * Callback for sound elements, one call per element visited.
 */
package com.ralvavan.dp.reader.layoutelements.visitor;

import com.ralvavan.dp.reader.layoutelements.sound.LESound;

/**
 * Visits sound elements.
 */
public interface LESoundVisitor {

    public void visit(LESound layoutElement);
}
