/*
 * Builds one pager slot from an article: with more than one page it builds a nested pages pager,
 * with one page it builds a container directly, and with none it builds neither. Every lifecycle
 * and navigation call is forwarded to whichever of the two exists, the nested pager being checked
 * first. The lifecycle preload, load, start, unload and destroy is tracked in _stateType, and a
 * destroyed slot ignores all of it. A page slot also lays a download overlay over its page until
 * the page status reports resources available. It also keeps the page's markers sorted along the
 * main scroll axis and switches the active one as the middle of the view moves.
 */
package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.navigation.overlay.ILayoutPagerPageOverlayFactory;
import com.ralvavan.dp.reader.engine.navigation.overlay.PageProgressionOverlayView;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Layout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

/**
 * One slot of a {@link Pager}. A page slot holds the {@link LayoutContainer} of one page and
 * drives it; an article slot whose article has several pages holds a pages {@link Pager} of page
 * slots instead (vertical, or horizontal in paging mode 1).
 * <p>
 * A page slot also keeps the marker elements of its page: the marker covering the middle of the
 * view is the active one, and entering or leaving it triggers its actions.
 */
@SuppressLint("ViewConstructor")
public class LayoutPagerPage extends FrameLayout implements ILayoutPager, LayoutContainer.OnLoadingListener {

    /**
     * Static, so one factory is shared by every slot. It is read only when a page slot builds its
     * container, so a change affects only slots built afterwards.
     */
    private static ILayoutPagerPageOverlayFactory _overlayFactory;

    /**
     * Factory of the view laid over pages whose resources are still downloading (none by
     * default).
     */
    public static void setOverlayFactory(ILayoutPagerPageOverlayFactory factory) {
        _overlayFactory = factory;
    }

    private final Pager _parentPager;
    private int _pagerIndex;
    /**
     * Starts at WaitingModel; both constructors move it to ModelAdded once their children are
     * built.
     */
    private ComponentStateType _stateType = ComponentStateType.WaitingModel;
    private LayoutPagerLoadListener _loadListener;

    // Page slot
    private Page _page;
    /**
     * At most one of _layoutContainer and _pagesPager is set. An article without pages leaves both
     * null, and every forwarding method then does nothing.
     */
    private LayoutContainer _layoutContainer;
    /**
     * Non-null only while the download overlay is shown.
     */
    private View _overlay;
    private final List<LEMarker> _markers = new ArrayList<LEMarker>();
    private LEMarker _activeMarker;
    /**
     * Set in initMarkerChannels. It decides whether marker positions and the view middle are
     * compared on y or on x.
     */
    private boolean _isMarkerAxisVertical;

    // Article slot with several pages
    private Pager _pagesPager;

    private final PropertyChangeListener _resourcesListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Only a change to true removes the overlay; a change back to false is ignored.
            if (Boolean.TRUE.equals(event.getNewValue())) {
                // Status events may come from a download thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        removeOverlay();
                    }
                });
            }
        }
    };

    /**
     * Passes nested slots' load events to the listener set on this article slot at the time of
     * each event, so a listener set after building still receives them.
     */
    private final LayoutPagerLoadListener _forwardLoadListener = new LayoutPagerLoadListener() {
        @Override
        public void onLayoutLoaded(Object currentLayout) {
            if (_loadListener != null) {
                _loadListener.onLayoutLoaded(currentLayout);
            }
        }
    };

    /**
     * Slot of one article.
     */
    public LayoutPagerPage(Context context, Pager parentPager, AVEDocument document, int articleIndex,
            OnPagerChangeListener pagerChangeListener, PagerLayout.OnScreenSwitchListener screenSwitchListener) {
        super(context);
        _parentPager = parentPager;
        // The pages come from the article's layout that matches the document's best layout for
        // this context. The list is empty when the article or that layout is missing.
        final List<Page> pages = getArticlePages(context, document, document.getArticle(articleIndex));
        if (pages.size() > 1) {
            buildPagesPager(document, pages, pagerChangeListener, screenSwitchListener);
        } else if (pages.size() == 1) {
            buildLayoutContainer(pages.get(0));
        }
        _stateType = ComponentStateType.ModelAdded;
    }

    /**
     * Slot of one page.
     */
    public LayoutPagerPage(Context context, Pager parentPager, Page page) {
        super(context);
        _parentPager = parentPager;
        buildLayoutContainer(page);
        _stateType = ComponentStateType.ModelAdded;
    }

    private static List<Page> getArticlePages(Context context, AVEDocument document, Article article) {
        List<Page> pages = new ArrayList<Page>();
        if (article != null) {
            LayoutDescription bestLayout = document.getBestLayout(context);
            Layout layout = article.getLayout(bestLayout);
            if (layout != null) {
                pages.addAll(layout.getPages());
            }
        }
        return pages;
    }

    private void buildPagesPager(AVEDocument document, final List<Page> pages, OnPagerChangeListener pagerChangeListener,
            PagerLayout.OnScreenSwitchListener screenSwitchListener) {
        // The nested pager uses the same page-switch event type as the parent pager.
        AVEDocument.NavigationModeType mode = _parentPager.getSwitchPageEventType();
        // Paging mode 1 lays the pages of an article side by side, otherwise one above the other.
        boolean horizontal = document.getPagingMode() == 1;
        _pagesPager = new Pager(getContext(), mode);
        _pagesPager.setNested(true);
        _pagesPager.setPagerType(PagerType.PagerPages);
        _pagesPager.setOrientation(horizontal ? 0 : 1);
        // Right-to-left reading and forced snap direction apply only when pages lie side by side.
        _pagesPager.setInversedReading(horizontal && document.isRightToLeftMode());
        _pagesPager.setForceSnapEndDirection(horizontal && document.isRightToLeftMode());
        _pagesPager.setForceClearEventWell(true);
        // Scroll bars show only for the vertical layout of pages.
        _pagesPager.showScrollBars(!horizontal);
        _pagesPager.setMarginViews(_parentPager.getMarginViews());
        _pagesPager.addOnPagerChangeListener(pagerChangeListener);
        _pagesPager.addOnScreenSwitchListener(screenSwitchListener);
        _pagesPager.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        addView(_pagesPager);
        // The pager creates slots on demand through this source, and each page slot is given
        // _forwardLoadListener.
        _pagesPager.setSlotSource(new Pager.SlotSource() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public ILayoutPager createSlot(Pager pager, int index) {
                // Each page slot is built with the nested pager, not the outer one, as its parent.
                LayoutPagerPage slot = new LayoutPagerPage(getContext(), pager, pages.get(index));
                slot.setLayoutPagerLoadListener(_forwardLoadListener);
                return slot;
            }
        }, false);
    }

    private void buildLayoutContainer(Page page) {
        _page = page;
        _layoutContainer = new LayoutContainer(getContext());
        // The container keeps its own FrameLayout.LayoutParams: their margins place it.
        addView(_layoutContainer);
        // Registered before updateModel so that loading callbacks raised by the model update reach
        // this slot.
        _layoutContainer.addOnLoadingListener(this);
        _layoutContainer.updateModel(page);
        // Added after the container, so the overlay is drawn above the page.
        showOverlayIfNeeded();
    }

    private ILayoutPager getCurrentPageSlot() {
        // Null for a page slot, and null when the nested pager has no current slot.
        return _pagesPager != null ? _pagesPager.getCurrentLayoutPager() : null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Zero sizes and destroyed slots are skipped. The first real layout pass gives the
        // container its bounds.
        if (_layoutContainer != null && w > 0 && h > 0 && _stateType != ComponentStateType.Destroyed) {
            // initBounds also sets the parent bounds and refreshes the markers.
            _layoutContainer.initBounds(pageBounds(w, h));
            // The reader view hides the container while the configuration changes.
            _layoutContainer.setVisibility(View.VISIBLE);
        }
    }

    /** The bounds the page is laid in when this view is w x h pixels. */
    protected Constants.Rect pageBounds(int w, int h) {
        // The whole view; a subclass can override this to inset the page.
        return new Constants.Rect(0, 0, w, h);
    }

    /*
     * ILayoutPager
     */

    @Override
    public void setPagerIndex(int pagerIndex) {
        _pagerIndex = pagerIndex;
    }

    @Override
    public int getPagerIndex() {
        return _pagerIndex;
    }

    @Override
    public void preload(SnapDirectionType direction) {
        if (_stateType == ComponentStateType.Destroyed) {
            return;
        }
        if (_pagesPager != null) {
            _pagesPager.preloadCurrent(direction);
        } else if (_layoutContainer != null) {
            _layoutContainer.preload(direction);
            // Already preloaded from another side: only the entry side changes.
            if (_layoutContainer._snapArticleDirection != direction) {
                _layoutContainer._snapArticleDirection = direction;
                _layoutContainer.reinitBounds();
            }
        }
        // Only the first preload changes the state; a slot already loaded stays Loaded.
        if (_stateType == ComponentStateType.ModelAdded) {
            _stateType = ComponentStateType.Preloaded;
        }
    }

    @Override
    public void load() {
        if (_stateType == ComponentStateType.Destroyed) {
            return;
        }
        // Set before loading, and set even when the slot has no child.
        _stateType = ComponentStateType.Loaded;
        EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
        // Registered before the elements (added by the load), which are then asked first.
        if (_pagesPager != null) {
            eventWell.addViewToReceiveEvents(_pagesPager.getPagerLayoutEventWell());
            _pagesPager.loadCurrent();
        } else if (_layoutContainer != null) {
            eventWell.addViewToReceiveEvents(_layoutContainer.getEventWellListener());
            _layoutContainer.load();
        }
    }

    @Override
    public void start() {
        // Runs only after load; unloaded and destroyed slots ignore start.
        if (_stateType != ComponentStateType.Loaded) {
            return;
        }
        if (_pagesPager != null) {
            _pagesPager.setActive(true);
            _pagesPager.startCurrent();
        } else if (_layoutContainer != null) {
            _layoutContainer.start();
        }
    }

    @Override
    public boolean next(boolean animated) {
        if (_pagesPager != null) {
            return _pagesPager.nextPage(animated);
        }
        // A page slot moves within its container; false when there is no container or no move
        // happens.
        return _layoutContainer != null && _layoutContainer.changePage(true, null);
    }

    @Override
    public boolean previous(boolean animated) {
        if (_pagesPager != null) {
            return _pagesPager.previousPage(animated);
        }
        return _layoutContainer != null && _layoutContainer.changePage(false, null);
    }

    @Override
    public void unload(SnapDirectionType direction) {
        // Only a loaded slot unloads, so a second call or an unload before load does nothing.
        if (_stateType != ComponentStateType.Loaded) {
            return;
        }
        _stateType = ComponentStateType.Unloaded;
        EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
        if (_pagesPager != null) {
            _pagesPager.setActive(false);
            _pagesPager.unload();
            eventWell.removeViewToReceiveEvents(_pagesPager.getPagerLayoutEventWell());
        } else if (_layoutContainer != null) {
            // The active marker is deactivated while the container's elements are still loaded,
            // and cleared so that a later load starts without one.
            if (_activeMarker != null) {
                _activeMarker.trigerDeactivatedMarker();
                _activeMarker = null;
            }
            _layoutContainer.unload(direction);
            eventWell.removeViewToReceiveEvents(_layoutContainer.getEventWellListener());
        }
    }

    @Override
    public void destroy() {
        if (_stateType == ComponentStateType.Destroyed) {
            return;
        }
        // A loaded slot is unloaded first, with LEFT as its direction; in any other state this
        // call does nothing.
        unload(SnapDirectionType.LEFT);
        _stateType = ComponentStateType.Destroyed;
        if (_pagesPager != null) {
            _pagesPager.destroyAll();
        } else if (_layoutContainer != null) {
            // Removing the overlay also detaches the status listener from the page.
            removeOverlay();
            _markers.clear();
            _activeMarker = null;
            _layoutContainer.removeOnLoadingListener(this);
            _layoutContainer.destroy();
        }
    }

    @Override
    public void refresh() {
        if (_pagesPager != null) {
            _pagesPager.refresh();
        } else if (_layoutContainer != null) {
            // Bounds are recomputed before redrawing so that the redraw uses the new layout.
            _layoutContainer.reinitBounds();
            _layoutContainer.invalidate();
        }
    }

    @Override
    public LayoutContainer getLayoutContainer() {
        // An article slot answers with the container of its current page slot, which may be null.
        if (_pagesPager != null) {
            ILayoutPager slot = getCurrentPageSlot();
            return slot != null ? slot.getLayoutContainer() : null;
        }
        return _layoutContainer;
    }

    /**
     * The pages pager of an article slot, null for a page slot.
     */
    @Override
    public Pager getPager() {
        return _pagesPager;
    }

    @Override
    public ComponentStateType getComponentStateType() {
        return _stateType;
    }

    @Override
    public void setLayoutPagerLoadListener(LayoutPagerLoadListener listener) {
        _loadListener = listener;
    }

    @Override
    public void onResume() {
        if (_pagesPager != null) {
            _pagesPager.onResume();
        } else if (_layoutContainer != null) {
            _layoutContainer.onResume();
        }
    }

    @Override
    public void onPause() {
        if (_pagesPager != null) {
            _pagesPager.onPause();
        } else if (_layoutContainer != null) {
            _layoutContainer.onPause();
        }
    }

    @Override
    public void onPageTransitionStart() {
        if (_pagesPager != null) {
            ILayoutPager slot = getCurrentPageSlot();
            if (slot != null) {
                slot.onPageTransitionStart();
            }
        } else if (_layoutContainer != null) {
            _layoutContainer.onPageTransitionStart();
        }
    }

    /**
     * Zooms the shown page by this factor around the middle of the slot.
     */
    @Override
    public void setFactorScale(double factorScale) {
        if (_pagesPager != null) {
            ILayoutPager slot = getCurrentPageSlot();
            if (slot != null) {
                slot.setFactorScale(factorScale);
            }
        } else if (_layoutContainer != null) {
            // The pivot is the middle of the slot; a 1080 x 1920 view zooms around (540, 960).
            _layoutContainer.setScaleFactor(factorScale, getWidth() / 2.0, getHeight() / 2.0, true);
        }
    }

    @Override
    public void onPagerScroll(Pager sender, int initialX, int initialY, int x, int y, int oldx, int oldy, int pageSize) {
        if (_pagesPager != null) {
            ILayoutPager slot = getCurrentPageSlot();
            if (slot != null) {
                slot.onPagerScroll(sender, initialX, initialY, x, y, oldx, oldy, pageSize);
            }
        } else if (_layoutContainer != null) {
            _layoutContainer.onPagerScroll(sender, initialX, initialY, x, y, oldx, oldy, pageSize);
        }
    }

    /*
     * Loading listener of the container
     */

    @Override
    public void onFinishedLoading(LayoutContainer layoutContainer) {
    }

    @Override
    public void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> list) {
        // A page slot reports its container as the loaded layout once its elements have finished
        // loading.
        if (_loadListener != null) {
            _loadListener.onLayoutLoaded(layoutContainer);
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

    /*
     * Download overlay
     */

    private void showOverlayIfNeeded() {
        // An overlay is built only for a page slot whose page lacks resources when the container
        // is built, and only if a factory is set.
        if (_overlayFactory != null && _page != null && !_page.getStatus().isResourcesAvailable()) {
            _overlay = _overlayFactory.createOverlayView(getContext(), _page);
            // A factory returning null means no overlay and no status listener.
            if (_overlay != null) {
                addView(_overlay, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // The listener removes the overlay when the page's resources become available.
                _page.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
            }
        }
    }

    private void removeOverlay() {
        if (_overlay != null) {
            // _page is set whenever _overlay is, because overlays are built only for page slots.
            _page.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
            // A progression overlay holds its own listener on the page, which is released before
            // the view goes.
            if (_overlay instanceof PageProgressionOverlayView) {
                ((PageProgressionOverlayView) _overlay).unbindPagePropertiesListener();
            }
            removeView(_overlay);
            _overlay = null;
        }
    }

    /*
     * Markers
     */

    /**
     * Collects the markers of the page, ordered along the axis the page scrolls most on, and
     * triggers the one in view.
     */
    public void initMarkerChannels() {
        // Calling this again rebuilds the list from scratch. The previously active marker is
        // cleared without being deactivated.
        _markers.clear();
        _activeMarker = null;
        if (_layoutContainer == null) {
            return;
        }
        for (LayoutElement<?> layoutElement : _layoutContainer.getLayoutElements()) {
            if (layoutElement instanceof LEMarker) {
                _markers.add((LEMarker) layoutElement);
            }
        }
        if (_markers.isEmpty()) {
            return;
        }
        Constants.Rect bounds = _layoutContainer.getBounds();
        // The axis with the larger overflow wins, and a tie picks vertical. Bounds of 1000 x 3000
        // in a 1000 x 1500 view overflow by 1500 vertically and 0 horizontally, so vertical is
        // chosen.
        _isMarkerAxisVertical = bounds.size.height - getHeight() >= bounds.size.width - getWidth();
        java.util.Collections.sort(_markers, new java.util.Comparator<LEMarker>() {
            @Override
            public int compare(LEMarker first, LEMarker second) {
                return Double.compare(markerStart(first), markerStart(second));
            }
        });
        for (int i = 0; i < _markers.size(); i++) {
            LEMarker marker = _markers.get(i);
            marker.setOrderPosition(i);
            marker.setStartPosition((int) markerStart(marker));
            // Each marker ends where the next one starts; the last one is open-ended at
            // Integer.MAX_VALUE. The casts truncate the positions to whole pixels.
            marker.setEndPosition(i + 1 < _markers.size() ? (int) markerStart(_markers.get(i + 1)) : Integer.MAX_VALUE);
        }
        checkMarkers();
    }

    private double markerStart(LEMarker marker) {
        Constants.Rect bounds = marker.getBounds();
        return _isMarkerAxisVertical ? bounds.origin.y : bounds.origin.x;
    }

    /**
     * Activates the last marker starting before the middle of the view (positions follow the
     * current scroll and zoom); only on the page being read.
     */
    public void checkMarkers() {
        if (_markers.isEmpty() || _layoutContainer == null) {
            return;
        }
        Page page = _layoutContainer.getPageModel();
        // Markers react only on the page being read.
        if (page == null || !page.getStatus().isCurrentPage()) {
            return;
        }
        Constants.Rect bounds = _layoutContainer.getBounds();
        // The middle of the view in page coordinates: with origin.y at -800 and a height of 1500,
        // the position is 800 + 750 = 1550.
        double position = _isMarkerAxisVertical ? -bounds.origin.y + getHeight() / 2.0 : -bounds.origin.x + getWidth() / 2.0;
        LEMarker found = null;
        double foundStart = 0;
        for (LEMarker marker : _markers) {
            double start = markerStart(marker);
            // With >=, the later marker in sorted order wins when two markers start at the same
            // place.
            if (start <= position && (found == null || start >= foundStart)) {
                found = marker;
                foundStart = start;
            }
        }
        // Triggers fire only on a change, and the old marker is deactivated before the new one is
        // activated. No marker in range clears the active one.
        if (found != _activeMarker) {
            LEMarker previous = _activeMarker;
            _activeMarker = found;
            if (previous != null) {
                previous.trigerDeactivatedMarker();
            }
            if (found != null) {
                found.trigerActivatedMarker();
            }
        }
    }
}
