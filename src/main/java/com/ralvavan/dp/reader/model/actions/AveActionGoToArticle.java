package com.ralvavan.dp.reader.model.actions;

/**
 * Navigates to a page: by page (or anchor) id, else by article id and page index in it, else by
 * absolute PDF page index.
 */
public class AveActionGoToArticle extends AveActionDescription {

    private static final long serialVersionUID = 1L;

    private String _articleId;
    /**
     * When set, this is checked before the article id and page index.
     */
    private String _singlePageId;
    /**
     * Index within the article, or the absolute PDF page index when no article id is set; it
     * defaults to 0.
     */
    private int _pageIndex;

    public AveActionGoToArticle() {
        super(TYPE_GOTO_ARTICLE);
    }

    public String getArticleID() {
        return _articleId;
    }

    public void setArticleID(String articleId) {
        _articleId = articleId;
    }

    public String getSinglePageId() {
        return _singlePageId;
    }

    public void setSinglePageId(String singlePageId) {
        _singlePageId = singlePageId;
    }

    public int getPageIndex() {
        return _pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        _pageIndex = pageIndex;
    }
}
