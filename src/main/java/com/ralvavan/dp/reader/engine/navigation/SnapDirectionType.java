package com.ralvavan.dp.reader.engine.navigation;

/**
 * Side a page is entered from: LEFT shows its start, RIGHT shows its end (the last page of a
 * spread).
 */
public enum SnapDirectionType {
    LEFT, RIGHT
}
