package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.widget.pager.PagerAdapterArticle;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of slots ({@link ILayoutPager}, one per article or one per page of an article). It keeps
 * the current slot and its two neighbours alive: the current one is loaded and started, the
 * neighbours are preloaded; slots further away are destroyed. When it comes to rest on a slot it
 * tells its {@link OnPagerChangeListener}s, and every scroll step is passed to the live slots.
 * <p>
 * A top-level pager starts by itself once laid out. A pager nested in a slot (the pages of an
 * article) is driven by that slot and only loads and reports pages while the slot is current.
 */
@SuppressLint("ViewConstructor")
public class Pager extends FrameLayout {

    /**
     * Source of the slots of a pager.
     */
    interface SlotSource {
        int getCount();

        /** Must return a View implementing ILayoutPager. */
        ILayoutPager createSlot(Pager pager, int index);
    }

    private final AVEDocument.NavigationModeType _navigationMode;
    private final PagerLayout _pagerLayout;
    private final SparseArray<ILayoutPager> _slots = new SparseArray<ILayoutPager>();
    private final List<OnPagerChangeListener> _changeListeners = new ArrayList<OnPagerChangeListener>();

    private PagerType _pagerType = PagerType.PagerArticle;
    private SlotSource _source;
    private int _count;
    private int _currentIndex;
    private int _margin;
    private boolean _isNested;
    private boolean _isActive;
    private boolean _isStarted;
    private boolean _isEnableLoadCalled = true;
    private boolean _forceClearEventWell;
    private boolean _forceSnapEndDirection;
    private SnapDirectionType _pendingEnterDirection;

    private final Runnable _startRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked again because the post runs later: the pager may have started, become nested
            // or lost its width since the layout.
            if (!_isStarted && !_isNested && _source != null && _pagerLayout.getWidth() > 0) {
                _isStarted = true;
                _isActive = true;
                // A move made before the start leaves its side in _pendingEnterDirection; it is
                // used once, then cleared.
                SnapDirectionType direction = _pendingEnterDirection != null ? _pendingEnterDirection : defaultEnterDirection();
                _pendingEnterDirection = null;
                showCurrent(direction, null);
            }
        }
    };

    public Pager(Context context, AVEDocument.NavigationModeType navigationMode) {
        super(context);
        _navigationMode = navigationMode;
        _pagerLayout = new PagerLayout(context);
        _pagerLayout.setNavigationMode(navigationMode);
        _pagerLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        _pagerLayout.addOnScreenSwitchListener(new PagerLayout.OnScreenSwitchListener() {
            @Override
            public void onScreenBeginSwitching(PagerLayout sender, int screen, ITouchEventWell event) {
            }

            @Override
            public void onScreenSwitched(PagerLayout sender, int screen, ITouchEventWell event) {
                // A swipe that springs back to the current slot is not a move.
                if (screen != _currentIndex) {
                    moveTo(screen, enterDirection(_currentIndex, screen), event, -1);
                }
            }
        });
        _pagerLayout.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                dispatchPagerScroll(scrollX, scrollY, oldScrollX, oldScrollY);
            }
        });
        addView(_pagerLayout);
    }

    /*
     * Setup
     */

    public void addOnPagerChangeListener(OnPagerChangeListener listener) {
        // Null and duplicate listeners are ignored, so each listener hears each report once.
        if (listener != null && !_changeListeners.contains(listener)) {
            _changeListeners.add(listener);
        }
    }

    public void addOnScreenSwitchListener(PagerLayout.OnScreenSwitchListener listener) {
        _pagerLayout.addOnScreenSwitchListener(listener);
    }

    public void addEffect(EffectDecorator.EffectType type) {
        _pagerLayout.addEffect(type);
    }

    public void setPagerType(PagerType type) {
        _pagerType = type;
    }

    public PagerType getPagerType() {
        return _pagerType;
    }

    /**
     * When set, the slot left behind by a move is unloaded at once, so its receivers leave the
     * event well; otherwise it stays loaded until it leaves the window of live slots.
     */
    public void setForceClearEventWell(boolean force) {
        _forceClearEventWell = force;
    }

    /**
     * 0: horizontal, 1: vertical.
     */
    public void setOrientation(int orientation) {
        _pagerLayout.setOrientation(orientation);
    }

    public void showScrollBars(boolean show) {
        _pagerLayout.showScrollBars(show);
    }

    public void setInversedReading(boolean inversed) {
        _pagerLayout.setInversedReading(inversed);
    }

    /**
     * When set, slots reached by a jump are entered from their end.
     */
    public void setForceSnapEndDirection(boolean force) {
        _forceSnapEndDirection = force;
    }

    public void setMarginViews(int margin) {
        _margin = margin;
        _pagerLayout.setMarginViews(margin);
    }

    int getMarginViews() {
        return _margin;
    }

    /**
     * Gives the articles to show. With keepPosition the current index is kept (when still valid),
     * otherwise the pager starts over at the first article. Slots are rebuilt.
     */
    public void setAdapter(final PagerAdapterArticle adapter, boolean keepPosition) {
        setSlotSource(new SlotSource() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public ILayoutPager createSlot(Pager pager, int index) {
                return adapter.createLayoutPager(getContext(), pager, index);
            }
        }, keepPosition);
    }

    void setSlotSource(SlotSource source, boolean keepPosition) {
        // Old slots belong to the old source, so they go before the source is replaced.
        destroyAll();
        _source = source;
        _count = source.getCount();
        _pagerLayout.setScreenCount(_count);
        // If the count shrank below the kept index, the pager starts over at 0. With an empty
        // source no slot is created.
        if (!keepPosition || _currentIndex >= _count) {
            _currentIndex = 0;
        }
        _pagerLayout.setCurrentScreen(_currentIndex);
        ensureWindow();
        // A pager not started yet is shown by the start that onLayout posts.
        if (_isStarted) {
            showCurrent(defaultEnterDirection(), null);
        }
    }

    void setNested(boolean nested) {
        _isNested = nested;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!_isStarted && !_isNested && _source != null && right - left > 0) {
            // Started once the slots are laid out, so they know their size.
            removeCallbacks(_startRunnable);
            post(_startRunnable);
        }
    }

    /*
     * Access
     */

    public ITouchEventWell getPagerLayoutEventWell() {
        return _pagerLayout.getEventWell();
    }

    public ILayoutPager getLayoutPager(int index) {
        return _slots.get(index);
    }

    public ILayoutPager getCurrentLayoutPager() {
        return _slots.get(_currentIndex);
    }

    public int getCurrentPage() {
        return _currentIndex;
    }

    public int getCount() {
        return _count;
    }

    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return _navigationMode;
    }

    /*
     * Navigation
     */

    public void goToPageInArticle(int articleIndex, int pageIndex) {
        goToPageInArticle(articleIndex, pageIndex, defaultEnterDirection());
    }

    /**
     * Jumps (without animation) to a page of an article, the page being entered from the given
     * side. In a pages pager the page index is the slot.
     */
    public void goToPageInArticle(int articleIndex, int pageIndex, SnapDirectionType direction) {
        // In a pages pager articleIndex is ignored.
        if (_pagerType == PagerType.PagerPages) {
            jumpTo(pageIndex, direction, null, -1);
            return;
        }
        if (articleIndex < 0 || articleIndex >= _count) {
            return;
        }
        // A negative page means the first. A page past the end of the current article moves
        // nothing and only reports.
        int page = Math.max(0, pageIndex);
        if (articleIndex == _currentIndex) {
            ILayoutPager slot = getCurrentLayoutPager();
            Pager pagesPager = slot != null ? slot.getPager() : null;
            if (pagesPager != null && page != pagesPager.getCurrentPage() && page < pagesPager.getCount()) {
                pagesPager.jumpTo(page, direction, null, -1);
            } else {
                notifyAtIndex(null);
            }
        } else {
            // The page is selected in the target's pages pager before the target is shown.
            jumpTo(articleIndex, direction, null, page);
        }
    }

    /**
     * Moves to an article. A jump shows its first page; the scroll toward a neighbour shows the
     * page that neighbour holds, as a swipe does (the reader scrolls only to an article already
     * on the page it wants).
     */
    public void goToArticle(int articleIndex, boolean animated) {
        if (articleIndex < 0 || articleIndex >= _count) {
            notifyAtIndex(null);
            return;
        }
        if (articleIndex == _currentIndex) {
            ILayoutPager slot = getCurrentLayoutPager();
            Pager pagesPager = slot != null ? slot.getPager() : null;
            if (pagesPager != null && pagesPager.getCurrentPage() != 0) {
                pagesPager.goToIndex(0, animated);
            } else {
                notifyAtIndex(null);
            }
            return;
        }
        ILayoutPager target = _slots.get(articleIndex);
        // A jump shows the first page, so it is selected while the target is still hidden. The
        // animated scroll keeps the neighbour's page.
        if (!animated && target != null && target.getPager() != null) {
            target.getPager().selectIndex(0);
        }
        goToIndex(articleIndex, animated);
    }

    /**
     * Moves the pages pager of the current article to a page.
     */
    public void goToPageInCurrentArticle(int pageIndex, boolean animated) {
        ILayoutPager slot = getCurrentLayoutPager();
        Pager pagesPager = slot != null ? slot.getPager() : null;
        if (pagesPager != null && pageIndex >= 0 && pageIndex < pagesPager.getCount()
                && pageIndex != pagesPager.getCurrentPage()) {
            pagesPager.goToIndex(pageIndex, animated);
        } else {
            // Nothing to move: listeners still hear where the pager is (the reader view waits
            // for it to take touches again).
            notifyAtIndex(null);
        }
    }

    /**
     * Next page of the current slot (page of a spread, page of an article), else next slot.
     */
    public boolean nextPage(boolean animated) {
        ILayoutPager slot = getCurrentLayoutPager();
        if (slot != null && slot.next(animated)) {
            return true;
        }
        if (_currentIndex + 1 < _count) {
            goToIndex(_currentIndex + 1, animated);
            return true;
        }
        return false;
    }

    public boolean previousPage(boolean animated) {
        ILayoutPager slot = getCurrentLayoutPager();
        if (slot != null && slot.previous(animated)) {
            return true;
        }
        if (_currentIndex > 0) {
            goToIndex(_currentIndex - 1, animated);
            return true;
        }
        return false;
    }

    /**
     * Moves to a slot: scrolled when animated toward a neighbour of a started pager, jumped
     * otherwise.
     */
    void goToIndex(int index, boolean animated) {
        if (index < 0 || index >= _count) {
            return;
        }
        // Only a one-slot move of an active, laid-out pager scrolls. The move itself finishes in
        // onScreenSwitched.
        if (animated && _isActive && Math.abs(index - _currentIndex) == 1 && _pagerLayout.getWidth() > 0) {
            ILayoutPager current = getCurrentLayoutPager();
            if (current != null) {
                current.onPageTransitionStart();
            }
            _pagerLayout.animateToScreen(index, null);
        } else {
            // pageInSlot 0: the jumped-to slot shows its first page.
            jumpTo(index, defaultEnterDirection(), null, 0);
        }
    }

    /**
     * Shows a slot at once; pageInSlot (when not negative) is the page its own pages pager must
     * show.
     */
    void jumpTo(int index, SnapDirectionType direction, ITouchEventWell event, int pageInSlot) {
        if (index < 0 || index >= _count) {
            return;
        }
        // The layout is set even when the index is unchanged, so a partly scrolled view snaps
        // back, and the listeners are still told.
        _pagerLayout.setCurrentScreen(index);
        if (index == _currentIndex) {
            notifyAtIndex(event);
            return;
        }
        moveTo(index, direction, event, pageInSlot);
    }

    /**
     * Chooses the current slot of a pager that is not showing yet (no load, no report).
     */
    void selectIndex(int index) {
        // Only the index and the window change. The old slot is unloaded, and nothing is loaded or
        // reported.
        if (index < 0 || index >= _count || index == _currentIndex) {
            return;
        }
        ILayoutPager old = getCurrentLayoutPager();
        if (old != null) {
            old.unload(SnapDirectionType.LEFT);
        }
        _currentIndex = index;
        _pagerLayout.setCurrentScreen(index);
        ensureWindow();
    }

    /*
     * Slot life cycle
     */

    private SnapDirectionType defaultEnterDirection() {
        return _forceSnapEndDirection ? SnapDirectionType.RIGHT : SnapDirectionType.LEFT;
    }

    /**
     * A slot lying left of where the view comes from is entered from its end.
     */
    private SnapDirectionType enterDirection(int fromIndex, int toIndex) {
        // A vertical pager always enters a slot from its start.
        if (!_pagerLayout.isHorizontal() || fromIndex == toIndex) {
            return SnapDirectionType.LEFT;
        }
        boolean toIsAfter = toIndex > fromIndex;
        // Example: horizontal, not inversed, from 3 to 2: toIsAfter is false, toIsLeft is true, so
        // RIGHT. When inversed, 3 to 4 gives RIGHT.
        boolean toIsLeft = _pagerLayout.isInversed() ? toIsAfter : !toIsAfter;
        return toIsLeft ? SnapDirectionType.RIGHT : SnapDirectionType.LEFT;
    }

    private void moveTo(int index, SnapDirectionType enterDirection, ITouchEventWell event, int pageInSlot) {
        ILayoutPager old = getCurrentLayoutPager();
        if (old != null && _forceClearEventWell) {
            // Arguments swapped: the old slot is left toward the side the new one lies on.
            old.unload(enterDirection(index, _currentIndex));
        }
        // Set before ensureWindow so the window centres on the new slot. After a jump, the old
        // slot is destroyed if it lies more than one away.
        _currentIndex = index;
        ensureWindow();
        ILayoutPager current = getCurrentLayoutPager();
        if (pageInSlot >= 0 && current != null && current.getPager() != null) {
            Pager pagesPager = current.getPager();
            // A page past the end becomes the last page. With no pages this gives -1, which
            // selectIndex ignores.
            pagesPager.selectIndex(Math.min(pageInSlot, pagesPager.getCount() - 1));
        }
        // An active pager shows the slot. A nested, inactive pager only preloads it, since its own
        // slot is not current.
        if (_isActive) {
            showCurrent(enterDirection, event);
        } else if (_isNested) {
            if (current != null) {
                current.preload(enterDirection);
            }
        } else {
            // Not started yet: the start shows this slot, entered from that side.
            _pendingEnterDirection = enterDirection;
        }
    }

    /**
     * Preloads, loads and starts the current slot, preloads its neighbours and tells the
     * listeners.
     */
    private void showCurrent(SnapDirectionType enterDirection, ITouchEventWell event) {
        ILayoutPager current = getCurrentLayoutPager();
        if (current != null) {
            current.preload(enterDirection);
            // With loading disabled the slot stays preloaded until load() is called.
            if (_isEnableLoadCalled) {
                current.load();
                current.start();
            }
        }
        preloadNeighbours();
        notifyAtIndex(event);
    }

    private void preloadNeighbours() {
        // Visits only current-1 and current+1. SparseArray.get returns null for -1 or past the
        // end, so no bounds check is needed.
        for (int index = _currentIndex - 1; index <= _currentIndex + 1; index += 2) {
            ILayoutPager slot = _slots.get(index);
            // Only slots still in ModelAdded are preloaded, so a neighbour already preloaded or
            // loaded is left alone.
            if (slot != null && slot.getComponentStateType() == ILayoutPager.ComponentStateType.ModelAdded) {
                slot.preload(enterDirection(_currentIndex, index));
            }
        }
    }

    private void notifyAtIndex(ITouchEventWell event) {
        // A nested pager whose slot is not current, or a pager not started, reports nothing.
        if (!_isActive) {
            return;
        }
        // A copy, so a listener may add listeners during the loop without breaking it.
        for (OnPagerChangeListener listener : new ArrayList<OnPagerChangeListener>(_changeListeners)) {
            listener.isAtIndex(this, _currentIndex, event);
        }
    }

    /**
     * Creates the slots of the current index and its neighbours, destroys the others.
     */
    private void ensureWindow() {
        if (_source == null) {
            return;
        }
        // Walks backwards because destroySlot removes entries and shifts the later ones.
        for (int i = _slots.size() - 1; i >= 0; i--) {
            int index = _slots.keyAt(i);
            if (Math.abs(index - _currentIndex) > 1) {
                destroySlot(index);
            }
        }
        // Clamped at both ends. Example: index 0 of 5 creates slots 0 and 1, and a count of 0
        // creates none.
        for (int index = Math.max(0, _currentIndex - 1); index <= Math.min(_count - 1, _currentIndex + 1); index++) {
            if (_slots.get(index) == null) {
                ILayoutPager slot = _source.createSlot(this, index);
                // A null slot leaves a gap that the next ensureWindow tries to fill again.
                if (slot != null) {
                    slot.setPagerIndex(index);
                    _slots.put(index, slot);
                    // The cast relies on createSlot returning a View.
                    _pagerLayout.addScreenView((View) slot, index);
                }
            }
        }
    }

    private void destroySlot(int index) {
        ILayoutPager slot = _slots.get(index);
        if (slot != null) {
            // Removed from the map first, so nothing reached during destroy finds the dying slot.
            _slots.remove(index);
            slot.destroy();
            _pagerLayout.removeView((View) slot);
        }
    }

    void destroyAll() {
        // keyAt(0) each time, because every destroySlot shrinks the array.
        while (_slots.size() > 0) {
            destroySlot(_slots.keyAt(0));
        }
    }

    private void dispatchPagerScroll(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        boolean horizontal = _pagerLayout.isHorizontal();
        int pageSize = _pagerLayout.getPageSize();
        // Logical positions, so inversed reading still grows with the slot index.
        int logical = _pagerLayout.toLogicalScroll(horizontal ? scrollX : scrollY);
        int oldLogical = _pagerLayout.toLogicalScroll(horizontal ? oldScrollX : oldScrollY);
        // Example: slot 3 with pageSize 800 gives initial 2400.
        int initial = _currentIndex * pageSize;
        for (int i = 0; i < _slots.size(); i++) {
            ILayoutPager slot = _slots.valueAt(i);
            if (horizontal) {
                slot.onPagerScroll(this, initial, 0, logical, 0, oldLogical, 0, pageSize);
            } else {
                slot.onPagerScroll(this, 0, initial, 0, logical, 0, oldLogical, pageSize);
            }
        }
    }

    /*
     * Driven by the slot holding a nested pager.
     */

    void setActive(boolean active) {
        _isActive = active;
    }

    void preloadCurrent(SnapDirectionType direction) {
        // The window is filled first so the current slot exists. Neighbours are preloaded only
        // once the pager is active.
        ensureWindow();
        ILayoutPager current = getCurrentLayoutPager();
        if (current != null) {
            current.preload(direction);
        }
        if (_isActive) {
            preloadNeighbours();
        }
    }

    /*
     * Life cycle
     */

    public void onPause() {
        for (int i = 0; i < _slots.size(); i++) {
            _slots.valueAt(i).onPause();
        }
    }

    public void onResume() {
        for (int i = 0; i < _slots.size(); i++) {
            _slots.valueAt(i).onResume();
        }
    }

    /**
     * Unloads the loaded slots.
     */
    public void unload() {
        for (int i = 0; i < _slots.size(); i++) {
            _slots.valueAt(i).unload(SnapDirectionType.LEFT);
        }
    }

    /**
     * Destroys the slot at this offset from the current one.
     */
    public void destroy(int offset) {
        // No window check: the slot comes back only when a later move or rebuild calls
        // ensureWindow.
        destroySlot(_currentIndex + offset);
    }

    public boolean isEnableLoadCalled() {
        return _isEnableLoadCalled;
    }

    /**
     * When disabled, a slot reached is only preloaded; {@link #load()} then loads and starts it.
     */
    public void enableLoadCalled(boolean enable) {
        _isEnableLoadCalled = enable;
    }

    public void load() {
        loadCurrent();
        ILayoutPager current = getCurrentLayoutPager();
        if (current != null) {
            current.start();
        }
    }

    void loadCurrent() {
        ILayoutPager current = getCurrentLayoutPager();
        if (current != null) {
            // A slot never loads without first being preloaded.
            if (current.getComponentStateType() == ILayoutPager.ComponentStateType.ModelAdded) {
                current.preload(defaultEnterDirection());
            }
            current.load();
        }
    }

    void startCurrent() {
        ILayoutPager current = getCurrentLayoutPager();
        if (current != null) {
            current.start();
        }
        preloadNeighbours();
    }

    /**
     * Rebuilds every slot (after a configuration change) and shows the current one again.
     */
    public void refreshCells() {
        if (_source == null) {
            return;
        }
        ILayoutPager current = getCurrentLayoutPager();
        // The page of the current article survives the rebuild. -1 means there is no pages pager.
        int pageInSlot = current != null && current.getPager() != null ? current.getPager().getCurrentPage() : -1;
        destroyAll();
        ensureWindow();
        current = getCurrentLayoutPager();
        if (pageInSlot >= 0 && current != null && current.getPager() != null) {
            // The page is clamped in case the rebuilt article has fewer pages.
            current.getPager().selectIndex(Math.min(pageInSlot, current.getPager().getCount() - 1));
        }
        // An inactive pager is shown later, by its start or by the slot driving it.
        if (_isActive) {
            showCurrent(defaultEnterDirection(), null);
        }
    }

    /**
     * Lays the live slots out again.
     */
    public void refresh() {
        for (int i = 0; i < _slots.size(); i++) {
            _slots.valueAt(i).refresh();
        }
    }
}
