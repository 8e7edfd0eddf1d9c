/*
 * Extends the browse bar settings with the magazine strip's layout numbers: article thumbnail
 * size, the gaps between articles and between pages, a bar position and a scroll deceleration.
 * Defaults are 192 by 256 articles with gaps of 40. Bar position and deceleration stay 0 until
 * set. All values are plain ints stored without range checks.
 */
package com.ralvavan.dp.reader.model.gui;

/**
 * Article / page strip of magazine documents. Sizes and gaps are in pixels.
 */
public class StackBarDescription extends BrowseBarDescription {

    private static final long serialVersionUID = 1L;

    private int _articleGap = 40;
    private int _articleWidth = 192;
    private int _articleHeight = 256;
    /**
     * This field is separate from the inherited getPosition, which defaults to bottom. Nothing
     * here links the two.
     */
    private int _barPosition;
    private int _pageGap = 40;
    private int _scrollDeceleration;

    public StackBarDescription() {
        super();
    }

    public int getArticleGap() {
        return _articleGap;
    }

    public void setArticleGap(int articleGap) {
        _articleGap = articleGap;
    }

    public int getArticleWidth() {
        return _articleWidth;
    }

    public void setArticleWidth(int articleWidth) {
        _articleWidth = articleWidth;
    }

    public int getArticleHeight() {
        return _articleHeight;
    }

    public void setArticleHeight(int articleHeight) {
        _articleHeight = articleHeight;
    }

    public int getBarPosition() {
        return _barPosition;
    }

    public void setBarPosition(int barPosition) {
        _barPosition = barPosition;
    }

    public int getPageGap() {
        return _pageGap;
    }

    public void setPageGap(int pageGap) {
        _pageGap = pageGap;
    }

    public int getScrollDeceleration() {
        return _scrollDeceleration;
    }

    public void setScrollDeceleration(int scrollDeceleration) {
        _scrollDeceleration = scrollDeceleration;
    }
}
