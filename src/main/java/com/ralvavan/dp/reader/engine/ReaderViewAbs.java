package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.model.AVEDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the reader view: keeps the document and the current article, and reports page
 * changes of its pagers to the {@link OnPageChangeListener}s.
 */
public abstract class ReaderViewAbs extends FrameLayout implements OnPagerChangeListener {

    /**
     * Where the newly selected page lies compared with the previous one.
     */
    public enum NavigationDirection {
        NONE, NEXT, PREVIOUS
    }

    protected AVEDocument _document;

    protected int _currentArticleIndex;

    private int _lastPageIndex;

    private final List<OnPageChangeListener> _pageChangeListeners = new ArrayList<OnPageChangeListener>();

    public ReaderViewAbs(Context context, AVEDocument document) {
        super(context);
        _document = document;
        _currentArticleIndex = 0;
        _lastPageIndex = 0;
    }

    public abstract void goToPageInArticle(int articleIndex, int pageIndex);

    public abstract int getCurrentArticleIndex();

    public abstract int getCurrentPageIndex();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Hub whose configuration listeners hear about configuration changes of this view.
     */
    public abstract ReaderGlobalListener getGlobalListener();

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ReaderGlobalListener globalListener = getGlobalListener();
        if (globalListener != null) {
            globalListener.performConfigurationChanged(newConfig);
        }
    }

    /**
     * An article pager reports an article index; a pages pager reports a page of the current
     * article. Either way the selection is reported with the indexes the view now shows.
     */
    @Override
    public void isAtIndex(Pager sender, int index, ITouchEventWell eventWell) {
        NavigationDirection direction;
        if (sender != null && sender.getPagerType() == PagerType.PagerPages) {
            direction = compare(index, _lastPageIndex);
        } else {
            direction = compare(index, _currentArticleIndex);
            _currentArticleIndex = index;
        }
        int pageIndex = getCurrentPageIndex();
        _lastPageIndex = pageIndex;
        performPageSelected(_currentArticleIndex, pageIndex, eventWell != null, direction);
    }

    private static NavigationDirection compare(int newIndex, int oldIndex) {
        if (newIndex > oldIndex) {
            return NavigationDirection.NEXT;
        } else if (newIndex < oldIndex) {
            return NavigationDirection.PREVIOUS;
        }
        return NavigationDirection.NONE;
    }

    protected void performPageSelected(int articleIndex, int pageIndex, boolean isChangedByGesture,
            NavigationDirection direction) {
        // Listeners may unregister themselves from the callback (AveActionController does).
        for (OnPageChangeListener listener : new ArrayList<OnPageChangeListener>(_pageChangeListeners)) {
            listener.onPageSelected(this, articleIndex, pageIndex, isChangedByGesture, direction);
        }
    }

    public void addPageChangeListener(OnPageChangeListener listener) {
        if (listener != null && !_pageChangeListeners.contains(listener)) {
            _pageChangeListeners.add(listener);
        }
    }

    public void removePageChangeListener(OnPageChangeListener listener) {
        _pageChangeListeners.remove(listener);
    }
}
