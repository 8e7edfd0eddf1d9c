package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;

import com.ralvavan.dp.reader.engine.navigation.ILayoutPager;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * Feeds a {@link Pager} with one slot per article of a document. The listeners given here are
 * also attached to the pages pager of each article slot.
 */
public class PagerAdapterArticle {

    private final AVEDocument _document;
    /**
     * These listeners are read when each slot's pager is created, so setting one later does not
     * reach slots already created.
     */
    private OnPagerChangeListener _pagerChangeListener;
    private PagerLayout.OnScreenSwitchListener _screenSwitchListener;

    public PagerAdapterArticle(AVEDocument document) {
        _document = document;
    }

    public void setPagerChangeListener(OnPagerChangeListener listener) {
        _pagerChangeListener = listener;
    }

    public void setScreenSwitchListener(PagerLayout.OnScreenSwitchListener listener) {
        _screenSwitchListener = listener;
    }

    public int getCount() {
        // Counts the articles on each call; nothing is cached here.
        return _document.getArticles().size();
    }

    public ILayoutPager createLayoutPager(Context context, Pager pager, int articleIndex) {
        // articleIndex is passed on unchecked and is expected to be in 0..getCount()-1.
        return new LayoutPagerPage(context, pager, _document, articleIndex, _pagerChangeListener, _screenSwitchListener);
    }
}
