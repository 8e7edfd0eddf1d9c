/*
 * Shows the description's list of pages as swipeable sub-pages inside a page element. A Pager is
 * built on load and torn down on unload or destroy. The pager's change listener keeps
 * _currentIndex and the base content index in step, tells sub-layout listeners once per new index,
 * and retries any pending marker. goToMarker stores a marker name and moves to its sub-page;
 * applyPendingMarker then either jumps within the loaded container or waits for that container's
 * element-loading callback. Gestures go through a nested event-well listener that forwards to the
 * pager's own event well and can swallow scrolls the pager refuses.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.ILayoutPager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.visitor.LESubLayoutVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.widget.pager.PagerAdapterArticle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A scrolling set of sub-pages inside a page. Each sub-page is a {@link LayoutContainer} in a
 * {@link LayoutPagerPage} slot of a {@link Pager} (horizontal, vertical, or right to left after
 * the description's scroll direction), built when the element loads and destroyed when it
 * unloads. The sub-pages are swiped when the scroll starts on the element; at the ends the scroll
 * goes on to the page unless the description keeps it.
 * <p>
 * The content index is the sub-page index (action 802); {@link #goToMarker(Anchor)} shows the
 * sub-page of a marker and scrolls to it.
 */
public class LESubLayout extends LayoutElement<LESubLayoutDescription> {

    /**
     * Told when a sub-page is shown.
     */
    public interface SubLayoutEventListener {
        /**
         * Called only when the shown index differs from the last one reported, so a repeated
         * report of the same sub-page is not passed on.
         */
        public void onPageSelected(LESubLayout sender, int position);
    }

    /**
     * Copy-on-write, so notifying in the pager listener walks a snapshot and a listener added
     * during onPageSelected does not disturb the loop.
     */
    private final List<SubLayoutEventListener> _subLayoutListeners = new CopyOnWriteArrayList<SubLayoutEventListener>();

    /**
     * Null while the element is not loaded; getCurrentLayoutContainer, the gesture listener and
     * the activity pause and resume hooks all test it.
     */
    private Pager _pager;

    /** Sub-page shown, or to show when the pager is built. */
    private int _currentIndex;

    /** Sub-page reported to the listeners, -1 when none yet. */
    private int _reportedIndex = -1;

    /** Name of the marker to scroll to once its sub-page is loaded. */
    private String _pendingMarkerName;

    /**
     * Container whose element loading is awaited for the pending marker, with
     * _markerLoadingListener registered on it; at most one at a time, dropped in destroyPager.
     */
    private LayoutContainer _waitedContainer;

    private final OnPagerChangeListener _pagerChangeListener = new OnPagerChangeListener() {
        @Override
        public void isAtIndex(Pager sender, int index, ITouchEventWell eventWell) {
            // Reports from any pager other than the current one are ignored, including every
            // report once destroyPager has set _pager to null.
            if (sender != _pager) {
                return;
            }
            _currentIndex = index;
            // Calls the base method directly, because the override would send goToPageInArticle
            // back to the pager that is reporting.
            LESubLayout.super.changeContentIndex(index);
            if (index != _reportedIndex) {
                _reportedIndex = index;
                for (SubLayoutEventListener listener : _subLayoutListeners) {
                    listener.onPageSelected(LESubLayout.this, index);
                }
            }
            // A marker requested while the sub-page was changing is applied here, once the pager
            // has reached the new index.
            applyPendingMarker();
        }
    };

    /** Waits for the elements of the sub-page holding the pending marker. */
    private final LayoutContainer.OnLoadingListener _markerLoadingListener = new LayoutContainer.OnLoadingListener() {
        @Override
        public void onFinishedLoading(LayoutContainer layoutContainer) {
        }

        @Override
        public void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> list) {
            // Detaches from whichever container reports, even one no longer awaited, so stale
            // registrations do not pile up.
            layoutContainer.removeOnLoadingListener(this);
            if (layoutContainer == _waitedContainer) {
                _waitedContainer = null;
                applyPendingMarker();
            }
        }

        @Override
        public void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> list) {
        }

        @Override
        public void onFinishedUnloading(LayoutContainer layoutContainer) {
        }

        @Override
        public void onFinishedPreloading(LayoutContainer layoutContainer) {
        }
    };

    private final SubLayoutEventWellListener _eventWellListener = new SubLayoutEventWellListener(this);

    public LESubLayout(Context context) {
        super(context);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Lifecycle
    // /////////////////////////////////////////////////////////////////////////

    @Override
    public void onPreload() {
        // Nothing is built in preload; the pager is only made in onLoad.
        setLoadContentState(Status.LoadState.Loading);
    }

    @Override
    public void onLoad() {
        // Repeated onLoad calls keep the existing pager and its position.
        if (_pager == null) {
            buildPager();
        }
        // Reported as loaded even when buildPager found no pages and left _pager null.
        setLoadContentState(Status.LoadState.Loaded);
    }

    /**
     * The pager starts showing its current sub-page by itself once laid out.
     */
    @Override
    public void onStart() {
    }

    @Override
    public void onPause() {
        // No-op while unloaded, since the container is null then.
        LayoutContainer container = getCurrentLayoutContainer();
        if (container != null) {
            container.onPageTransitionStart();
        }
    }

    @Override
    public void onActivityPause() {
        if (_pager != null) {
            _pager.onPause();
        }
    }

    @Override
    public void onActivityResume() {
        if (_pager != null) {
            _pager.onResume();
        }
    }

    @Override
    public void onUnload() {
        // destroyPager resets _reportedIndex but keeps _currentIndex, so a later onLoad rebuilds
        // the pager on the same sub-page.
        destroyPager();
        setLoadContentState(Status.LoadState.None);
    }

    @Override
    public void onDestroy() {
        destroyPager();
        // Listeners are dropped only on destroy, not on unload.
        _subLayoutListeners.clear();
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _eventWellListener;
    }

    @Override
    public void accept(LESubLayoutVisitor visitor) {
        visitor.visit(this);
    }

    private void buildPager() {
        // Captured as final so the adapter below reads its count and pages from this same list.
        final List<Page> pages = _layoutElementDescription.getPages();
        if (pages == null || pages.isEmpty()) {
            return;
        }
        // Clamps a stored index into the page range, e.g. 3 pages and _currentIndex 5 give 2, and
        // a negative index gives 0.
        _currentIndex = Math.max(0, Math.min(_currentIndex, pages.size() - 1));
        int direction = _layoutElementDescription.getScrollDirection();
        // A single page gets no swiping.
        AVEDocument.NavigationModeType mode = pages.size() > 1 ? AVEDocument.NavigationModeType.SWIPE
                : AVEDocument.NavigationModeType.NONE;

        _pager = new Pager(getContext(), mode);
        _pager.setPagerType(PagerType.PagerPages);
        _pager.setForceClearEventWell(true);
        // Orientation 1 only for a vertical direction, 0 for every other direction.
        _pager.setOrientation(direction == LESubLayoutPageDescription.SCROLL_DIRECTION_VERTICAL ? 1 : 0);
        _pager.setInversedReading(direction == LESubLayoutPageDescription.SCROLL_DIRECTION_HORIZONTAL_FLIPPED);
        _pager.showScrollBars(_layoutElementDescription.isScrollBarShown());
        _pager.addOnPagerChangeListener(_pagerChangeListener);
        _pager.setAdapter(new PagerAdapterArticle(null) {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public ILayoutPager createLayoutPager(Context context, Pager pager, int index) {
                // Each slot is built for the page at its own index in the captured list.
                return new LayoutPagerPage(context, pager, pages.get(index)) {
                    @Override
                    protected Constants.Rect pageBounds(int w, int h) {
                        // The sub-page is laid in the element's exact size, not in its size rounded to pixels.
                        return new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height);
                    }
                };
            }
        }, false);
        // Only an index above 0 is sent to the pager, and before the pager is attached to the
        // element.
        if (_currentIndex > 0) {
            _pager.goToPageInArticle(0, _currentIndex);
        }
        addView(_pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void destroyPager() {
        if (_pager == null) {
            return;
        }
        // Stops waiting for a marker container before the pager holding it is destroyed.
        if (_waitedContainer != null) {
            _waitedContainer.removeOnLoadingListener(_markerLoadingListener);
            _waitedContainer = null;
        }
        // _pager is cleared before unloading, so the change listener and the gesture listener
        // ignore this pager while it shuts down.
        Pager pager = _pager;
        _pager = null;
        pager.unload();
        pager.destroy(-1);
        pager.destroy(0);
        pager.destroy(1);
        removeView(pager);
        // Makes the first index after a rebuild count as new, so listeners hear it again.
        _reportedIndex = -1;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Sub-pages
    // /////////////////////////////////////////////////////////////////////////

    /**
     * @return the container of the sub-page shown, null while the element is not loaded.
     */
    public LayoutContainer getCurrentLayoutContainer() {
        if (_pager == null) {
            return null;
        }
        // The slot can be null, for instance before the pager has made its pages.
        ILayoutPager slot = _pager.getCurrentLayoutPager();
        return slot != null ? slot.getLayoutContainer() : null;
    }

    public void addSubLayoutListener(SubLayoutEventListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !_subLayoutListeners.contains(listener)) {
            _subLayoutListeners.add(listener);
        }
    }

    /**
     * Shows the sub-page at that index (clamped to the pages).
     */
    @Override
    public void changeContentIndex(int index) {
        // The count is 0 when the description or its page list is missing, and then nothing
        // changes.
        int count = _layoutElementDescription != null && _layoutElementDescription.getPages() != null ? _layoutElementDescription
                .getPages().size() : 0;
        if (count == 0) {
            return;
        }
        // Example: with 4 pages, index 9 gives 3 and index -2 gives 0.
        int target = Math.max(0, Math.min(index, count - 1));
        super.changeContentIndex(target);
        _currentIndex = target;
        // While unloaded only _currentIndex is stored, for buildPager to use; when loaded, the
        // pager is moved only if it is not already on the target.
        if (_pager != null && target != _pager.getCurrentPage()) {
            _pager.goToPageInArticle(0, target);
        }
    }

    /**
     * Shows the sub-page of the marker and scrolls it to the marker (once its elements are
     * loaded). A null anchor does nothing.
     */
    public void goToMarker(Anchor anchor) {
        if (anchor == null) {
            return;
        }
        _pendingMarkerName = anchor.getName();
        // Not clamped here: changeContentIndex clamps it, while the else branch stores it as is
        // and buildPager clamps it later.
        int index = anchor.getIndexInLayoutElement();
        // The else branch covers an unloaded element and a marker on the sub-page already shown;
        // when unloaded, applyPendingMarker finds no container and the marker waits for the
        // pager's first report.
        if (_pager != null && index != _pager.getCurrentPage()) {
            // The pager reports the new sub-page, which applies the marker.
            changeContentIndex(index);
        } else {
            _currentIndex = index;
            applyPendingMarker();
        }
    }

    /**
     * Applies the stored marker name to the shown container if its elements are loaded; otherwise
     * it registers once on that container and is called again from its element-loading callback or
     * from the next pager report.
     */
    private void applyPendingMarker() {
        if (_pendingMarkerName == null) {
            return;
        }
        LayoutContainer container = getCurrentLayoutContainer();
        if (container == null) {
            return;
        }
        // The name is cleared before the jump, so a call made again during goToMarker cannot apply
        // it twice.
        if (container.isLELoaded()) {
            String name = _pendingMarkerName;
            _pendingMarkerName = null;
            container.goToMarker(name);
        } else if (_waitedContainer != container) {
            if (_waitedContainer != null) {
                _waitedContainer.removeOnLoadingListener(_markerLoadingListener);
            }
            _waitedContainer = container;
            container.addOnLoadingListener(_markerLoadingListener);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Gestures
    // /////////////////////////////////////////////////////////////////////////

    /**
     * Hands the scrolls starting on the element to the sub-pages pager; when the pager cannot move
     * and the scroll is not propagated, the scroll is kept (and ignored) so the page does not
     * move either.
     */
    private static class SubLayoutEventWellListener extends LayoutElementEventWellListener<LESubLayout> {

        /**
         * True from a beginGesture that kept a refused scroll until the next endGesture; it turns
         * NotHandled scroll results into Handled.
         */
        private boolean _isKeepingScroll;

        SubLayoutEventWellListener(LESubLayout element) {
            super(element);
        }

        /**
         * Null while the element is unloaded, and every forwarding method then refuses the
         * gesture.
         */
        private ITouchEventWell pagerEventWell() {
            Pager pager = _layoutElement._pager;
            return pager != null ? pager.getPagerLayoutEventWell() : null;
        }

        @Override
        public boolean isHandledScroll(GestureType type, GestureDirection direction) {
            ITouchEventWell pagerEventWell = pagerEventWell();
            return pagerEventWell != null && pagerEventWell.isHandledScroll(type, direction);
        }

        @Override
        public boolean beginGesture(GestureType type, GestureDirection direction, Constants.Point startLocation) {
            ITouchEventWell pagerEventWell = pagerEventWell();
            // The base class's own check has to accept the gesture too before it is offered to the
            // pager.
            if (pagerEventWell == null || !super.beginGesture(type, direction, startLocation)) {
                return false;
            }
            if (pagerEventWell.beginGesture(type, direction, startLocation)) {
                return true;
            }
            // Only scrolls are kept; a tap or other gesture refused by the pager returns false.
            if ((type == GestureType.ScrollHorizontal || type == GestureType.ScrollVertical)
                    && !_layoutElement.getLayoutElementDescription().isScrollPropagated()) {
                _isKeepingScroll = true;
                return true;
            }
            return false;
        }

        @Override
        public boolean endGesture(GestureType type, GestureDirection direction) {
            // Reset at every gesture end, so keeping a scroll never carries over to the next
            // gesture.
            _isKeepingScroll = false;
            ITouchEventWell pagerEventWell = pagerEventWell();
            return pagerEventWell != null && pagerEventWell.endGesture(type, direction);
        }

        @Override
        public ScrollReturn scrollHorizontal(MotionEvent firstEvent, float horizontalDistance) {
            ITouchEventWell pagerEventWell = pagerEventWell();
            ScrollReturn result = pagerEventWell != null ? pagerEventWell.scrollHorizontal(firstEvent, horizontalDistance)
                    : ScrollReturn.NotHandled;
            // Example: on the last sub-page the pager returns NotHandled; if the scroll was kept
            // the result is Handled and the page stays put, and if it is propagated NotHandled
            // lets the page scroll.
            return result == ScrollReturn.NotHandled && _isKeepingScroll ? ScrollReturn.Handled : result;
        }

        @Override
        public ScrollReturn scrollVertical(MotionEvent firstEvent, float verticalDistance) {
            ITouchEventWell pagerEventWell = pagerEventWell();
            ScrollReturn result = pagerEventWell != null ? pagerEventWell.scrollVertical(firstEvent, verticalDistance)
                    : ScrollReturn.NotHandled;
            return result == ScrollReturn.NotHandled && _isKeepingScroll ? ScrollReturn.Handled : result;
        }

        @Override
        public boolean fling(float velocityX, float velocityY) {
            ITouchEventWell pagerEventWell = pagerEventWell();
            // No flinging without a pager.
            return pagerEventWell != null && pagerEventWell.fling(velocityX, velocityY);
        }
    }
}
