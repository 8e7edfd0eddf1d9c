package com.ralvavan.dp.reader.engine.navigation;

/**
 * What the slots of a {@link Pager} hold: one article each, or one page of an article each.
 */
public enum PagerType {
    /**
     * PagerArticle slots each hold an article; PagerPages slots each hold one page.
     */
    PagerArticle, PagerPages
}
