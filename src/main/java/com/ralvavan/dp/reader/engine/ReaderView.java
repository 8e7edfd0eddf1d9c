/*
 * Hosts the reader's whole navigation surface: a horizontal article pager whose pages hold their
 * own page pagers, placed above a shared event-well layout that receives touch events last.
 * Navigation requests (article, page, page within a spread, scene, anchor, element, location)
 * either move the pager at once, run after a fade-out, or are parked in maps keyed by article/page
 * and replayed from isAtIndex, onFinishedLECreated or onFinishedLELoading once the target
 * container reports its layout elements. The class also locks screen orientation during page
 * switches, turns results of full-screen activities back into actions, opens web and popup
 * content, and saves reader settings when they change.
 */
package com.ralvavan.dp.reader.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.navigation.ILayoutPager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerAnimManager;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.engine.navigation.SnapDirectionType;
import com.ralvavan.dp.reader.engine.navigation.overlay.ILayoutPagerPageOverlayFactory;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.layoutelements.LEPersistance;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.image.tile.TileLoader;
import com.ralvavan.dp.reader.layoutelements.imagescollection.LEImagesCollection;
import com.ralvavan.dp.reader.layoutelements.map.MapCameraPosition;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PdfContainer;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupActivity;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupContainer;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupFullScreenActivity;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.video.LEVideo;
import com.ralvavan.dp.reader.layoutelements.visitor.LESubLayoutVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor;
import com.ralvavan.dp.reader.layoutelements.webview.LEWebViewFullScreenActivity;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.persistance.ReaderPDFPersistance;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionDetectorListener;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionNavigationListener;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionNavigator;
import com.ralvavan.dp.reader.services.rendering.RenderPreviewsEngine;
import com.ralvavan.dp.reader.widget.pager.PagerAdapterArticle;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.support.IntentSupport;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reader root view for one document; it needs an Activity as its context, because the constructor
 * casts getContext() to Activity.
 */
@SuppressLint("ViewConstructor")
public class ReaderView extends ReaderViewAbs implements PagerLayout.OnScreenSwitchListener,
		AnimationMultiple.AnimationMultipleListener, LayoutContainer.OnLoadingListener, OrientationLockListener,
        DialogUtils.SimpleQuestionListener, PropertyChangeListener {

    /**
     * Listener notifié lorsque la page attendue a fini de charger ses layout elements.
     */
    public interface OnPageLoadListener {
        /**
         * Receives the container that finished loading and the current article index, which is not
         * the page index.
         */
        public void currentPageLoaded(LayoutContainer layoutContainer, int currentPageIndex);
    }

    /**
     * Dialog tag: when a dialog carrying this tag is answered or cancelled, the hosting activity
     * is finished.
     */
    private static final String ACTION_DIALOG_ERROR = "ActionDialogError";

    /**
     * Registers every global media listener on each loaded media element; onFinishedLELoading
     * applies it to every element of a freshly loaded container.
     */
    private LayoutElementMediaVisitor _leMediaVisitor = new LayoutElementMediaVisitor() {
        @Override
        public void visit(LayoutElementMedia<?> le) {
            // The list is read at visit time, so listeners added to the global listener later only
            // reach elements loaded after they were added.
            ArrayList<LayoutElementMedia.MediaEventListener> listeners = _readerGlobalListeners
                    .getMediaListeners();
            for (LayoutElementMedia.MediaEventListener m : listeners) {
                le.addMediaEventListener(m);
            }
        }
    };
    /**
     * Same job as the media visitor, for sub-layout elements and the global sub-layout listeners.
     */
    private LESubLayoutVisitor _leSubLayoutVisitor = new LESubLayoutVisitor() {
        @Override
        public void visit(LESubLayout le) {
            ArrayList<LESubLayout.SubLayoutEventListener> listeners = _readerGlobalListeners
                    .getSubLayoutListeners();
            for (LESubLayout.SubLayoutEventListener m : listeners) {
                le.addSubLayoutListener(m);
            }
        }
    };

    /** Context de l'activité qui va contenir cette vue */
    private Activity _context;

    /** Le comportement dans l'article navigator */
    private PagerAdapterArticle _readerAdapter;

    /** Le pager utilisé en tant qu'article navigator */
    private Pager _pagerForArticles;

    /**
     * Le handler permet de programmer des méthodes à exécuter plus tard, sur le
     * Thread UI
     */
    private Handler _handler;

    /**
     * Both 200 ms alpha animations are built once in buildAnimation and reused for every fade.
     */
    private AlphaAnimation _fadeOutAnimation;
    private AlphaAnimation _fadeInAnimation;

    /**
     * Fallback posted 3000 ms after a fade-out starts: if no load has faded the view back in by
     * then, it is made visible again; fadeInReaderView cancels it when the normal path wins.
     */
    private Runnable _fadeOutTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            fadeInReaderView();
        }
    };

    /**
     * Receives the actions fired by every layout element; onFinishedLECreated sets it as their
     * action listener.
     */
    private AveActionController _aveActionController;

    /**
     * Shared navigator instance; the constructor makes this view its controller.
     */
    private ReadingMotionNavigator _readingMotionNavigator;
    private OnReadingMotionNavigationListener _onReadingMotionNavigationListener;
    private OnReadingMotionNavigationListener _onReadingMotionNavigationListenerReflow;
    private OnReadingMotionDetectorListener _onReadingMotionDetectorListener;

    /**
     * Fan-out point for navigation, web, media and sub-layout events sent to outside listeners.
     */
    private ReaderGlobalListener _readerGlobalListeners;
    /**
     * False until the first isAtIndex; until then every goTo request is forced to run without
     * scroll animation.
     */
    private boolean _isReaderInitialized;

    /**
     * Shared event-well instance; it is deactivated before jumps and reactivated in isAtIndex or
     * when a zoom animation ends.
     */
    private EventWellLayout _eventWellLayout;

    /** Popup gérées par un LayoutElement */
    private LEPopupContainer _lePopup;

    /**
     * Set by an explicit orientation lock; while true, lockCurrentOrientation and
     * unlockCurrentOrientation do nothing.
     */
    private boolean _isLocked;

    /**
     * Marker actions waiting for a page, keyed by Point(article index, page index) with a negative
     * page stored as 0; at most one action per page, and a later registration replaces the earlier
     * one.
     */
    private Map<Point, AveActionGoToMarker> _pagePendingAveActions;

    /**
     * Scene ids waiting for their article to load, keyed by article index.
     */
    private Map<Integer, String> _goToSceneIdPending;

    /**
     * Article index whose pending scene _pageListener starts after a move within a spread.
     */
    private int _currentIndexPageToGo;

    /**
     * Tells onFinishedLELoading that a scene jump was requested; it is cleared after the pending
     * map is checked once.
     */
    private boolean _goToSceneCalled;
    
    /**
     * Remembered from goToScene; with it off, scene zoom in landscape only happens after the page
     * inside the spread has moved.
     */
    private boolean _goToSceneWithScaleAnimation;

    /** Attribut allowing the call of goToPageInSpreadInArticle loaded */
    private Map<Point, AnimationMultiple.AnimationMultipleListener> _goToPageInSpreadPending;

    /**
     * Animation choice of the last five-argument goToPageInSpreadInArticle, reused when the parked
     * spread jump is replayed.
     */
    private boolean _isGoToPageInSpreadWithAnimation;

    /**
     * Set when a spread jump is parked; onFinishedLECreated checks it and clears it after
     * replaying.
     */
    private boolean _goToPageInSpreadCalled;

    /** Flag déterminant si nous sommes dans le cas d'un lancement after isAtIndex */
    private boolean _lunchMarkerInIsAtIndex;

    /** List des callbacks que vont utiliser les OnPageLoadListener. */
    private Map<Point, List<OnPageLoadListener>> _onPageLoadListener;

    /**
     * Méthode appelé après isAtIndex pour lancer le réglage du zoom si celui ci porte sur une Scene, pour
     * s'assurer que la patgeChange est terminé.
     */
    AnimationMultiple.AnimationMultipleListener _pageListener = new AnimationMultiple.AnimationMultipleListener() {

        // Only the end of the animation matters to this listener; start, stop and change are
        // ignored.
        @Override
        public void onAnimationMultipleStopped(Object sender) {
        }

        @Override
        public void onAnimationMultipleStarted(Object sender) {
        }

        // Unregisters itself first, so it reacts to one page move only and later animations of
        // that container do not start the scene again.
        @Override
        public void onAnimationMultipleEnded(Object sender) {
            ((LayoutContainerAnimManager) sender).setAnimationMultipleListener(null);
            // The 350 ms delay leaves time for the page change to settle before the reading motion
            // zooms to the scene rectangle.
            Runnable readRZAfterAnimation = new Runnable() {
                @Override
                public void run() {
                    // Looks up by _currentIndexPageToGo, set in lunchGoToSceneAfterIsAtIndex just
                    // before the page move that this listener waits for.
                    String sceneId = _goToSceneIdPending.get(_currentIndexPageToGo);
                    getReadingMotionNavigator()
                                    .initRMotionForGoToScene(
                                            sceneId,
                                            getAVEDocument().getSceneRect()
                                                    .get(sceneId));
                    _goToSceneIdPending.remove(_currentIndexPageToGo);
                }
            };
            // Posted on the UI handler, so the scene start runs on the UI thread.
            _handler.postDelayed(readRZAfterAnimation, 350);
        }

        @Override
        public void onAnimationMultipleChanged(Object sender, float[] values) {
        }
    };

    /**
     * Singleton that restores and saves the document's reader settings; it is used only when the
     * menu bar has a settings item.
     */
    private ReaderPDFPersistance _readerSettingsPersistor;

    static {
        // Loads the native library when the class is initialised; if it cannot be found, Java
        // throws UnsatisfiedLinkError and no ReaderView can be created.
        System.loadLibrary("nativeInterface");
    }

    /**
     * Constructor
     *
     * @param context
     * @param document
     */
    public ReaderView(Context context, AVEDocument document) {
        // The base class stores the document in _document, which every later step reads.
        super(context, document);
        // Clears any bitmap cache left by an earlier reader before buildDiskCache sets up a new
        // one for this document.
        BitmapCache.releaseInstance();

        _context = (Activity) getContext();
        _handler = SafeHandler.getInstance().createHandler();

        _aveActionController = new AveActionController(this);

        // The navigator is a singleton, so building a new ReaderView takes control away from any
        // previous one.
        _readingMotionNavigator = ReadingMotionNavigator.getInstance();
        _readingMotionNavigator.setController(this);

        _readerGlobalListeners = new ReaderGlobalListener();

        _isReaderInitialized = false;

        _lePopup = null;
        _isLocked = false;

        _pagePendingAveActions = new HashMap<Point, AveActionGoToMarker>();

        _goToSceneIdPending = new HashMap<Integer, String>();

        _goToPageInSpreadPending = new HashMap<Point, AnimationMultiple.AnimationMultipleListener>();

        _onPageLoadListener = new HashMap<Point, List<OnPageLoadListener>>();
        
        buildDiskCache();

        _readerSettingsPersistor = ReaderPDFPersistance.getInstance(context);
        // Settings are restored and watched only when the settings menu item exists;
        // propertyChange then writes every change back.
        if (isReaderPeristanceEnabled()) {
            _readerSettingsPersistor.restore(_document.getReaderSettings());
            _document.getReaderSettings().addPropertyChangeListener(this);
        }

        // Utilisation de l'Event-Bus
        DispatchListenersManager.getInstance().addListener(LayoutContainer.OnLoadingListener.class, this);
        // Registration with the event bus is what makes onFinished* and
        // onOrientationLocked/Unlocked reach this view; release() drops the bus singleton.
        DispatchListenersManager.getInstance().addListener(OrientationLockListener.class, this);

        // Creates the gallery controller singleton for this document's gallery; the return value
        // is not kept.
        GalleryControler.getInstance(_context, _document.getGallery());

        // if tablet, render previews
        Point screenSize = DeviceUtils.getDisplaySize(getContext());
        // Previews are rendered only when the longer screen side is over 1280 pixels; at 1280 ×
        // 800 nothing is rendered, at 1920 × 1200 the engine starts.
        if (Math.max(screenSize.x, screenSize.y) > 1280) {
            RenderPreviewsEngine.getInstance().render(context, document);
        }

        // Applies the allowed orientations before the UI is built; unlockCurrentOrientation
        // reapplies them after each locked page switch.
        applyOrientation(_context, _document);

        // Building the user interface
        buildUI();
        // Must run before any navigation, since fadeIn/fadeOut start these animation objects.
        buildAnimation();
    }

    /**
     * Settings persistence depends only on the menu bar having a settings item.
     */
    public boolean isReaderPeristanceEnabled() {
    	return _document.getMenuBar().containsItem(MenuBarItemDescription.TYPE_SETTINGS);
	}

	/**
	 * Called from the constructor; it builds the article pager and stacks the event well beneath
	 * it in this frame.
	 */
	protected void buildUI() {
        // With fade transitions on, the view starts hidden and the first fadeInReaderView after
        // loading reveals it.
        if (_document.hasFadeTransitionEnable()) {
            setVisibility(View.INVISIBLE);
        }
        // Construit un pagerAdapter en passant le doc (Utilisé par le pagerLayout pour faire le layout)
        _readerAdapter = new PagerAdapterArticle(_document);
        _readerAdapter.setPagerChangeListener(this);
        _readerAdapter.setScreenSwitchListener(this);

        // When swiping is disabled, the article pager gets navigation mode NONE instead of the
        // document's article navigation.
        _pagerForArticles = new Pager(_context, _document.isSwipeEnabled() ? _document
                .getArticleNavigation() : AVEDocument.NavigationModeType.NONE);
        _pagerForArticles.addOnPagerChangeListener(this);
        _pagerForArticles.addOnScreenSwitchListener(this);

        _pagerForArticles.addEffect(EffectDecorator.EffectType.ELLASTIC);

        _pagerForArticles.setPagerType(PagerType.PagerArticle);
        _pagerForArticles.setForceClearEventWell(true);
        _pagerForArticles.setOrientation(0);
        
        int pagingMode = _document.getPagingMode();
        
        // Paging mode 1 hides the pager's scroll bars; every other value leaves them as the
        // pager's default.
        if (pagingMode == 1) {
            _pagerForArticles.showScrollBars(false);
        }

        if (!_document.isRightToLeftMode()) {
            _pagerForArticles.setInversedReading(false);
        } else {
            // Right-to-left documents invert the reading order and force snapping in the end
            // direction.
            _pagerForArticles.setInversedReading(true);
            _pagerForArticles.setForceSnapEndDirection(true);
        }
        // 12 dip between article views, converted for the screen density, for example 24 px at
        // density 2.0.
        _pagerForArticles.setMarginViews(Pixels.convertDipsToPixels(getContext(), 12));
        _pagerForArticles.setAdapter(_readerAdapter, false);

        // The event well is shared, so an earlier reader may still hold it; Android does not let a
        // view be added while it has a parent, hence the detach below.
        _eventWellLayout = EventWellLayout.getInstance(_context);
        if (_eventWellLayout.getParent() != null){ 
        	((ViewGroup) _eventWellLayout.getParent()).removeView(_eventWellLayout);
        }
        _eventWellLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

        // add last in order to receive all previous event
        _eventWellLayout.addViewLastToReceiveEvents(_pagerForArticles.getPagerLayoutEventWell());

        // Added first, so it sits under the pager in this frame.
        addView(_eventWellLayout);
        addView(_pagerForArticles);
    }

    protected void buildAnimation() {
        _fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        _fadeInAnimation.setDuration(200);
        _fadeInAnimation.setInterpolator(new DecelerateInterpolator());
        _fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        _fadeOutAnimation.setDuration(200);
        _fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Detaches the shared event well and hands it to the caller, who can attach it elsewhere.
     */
    public EventWellLayout removeEventWellLayout() {
        removeView(_eventWellLayout);
        return _eventWellLayout;
    }

    /**
     * Configurer un listener pour le guidedNavigation
     *
     * @param onReadingMotionNavigationListener
     */
    public void setOnReadingMotionNavigationListener(
            OnReadingMotionNavigationListener onReadingMotionNavigationListener) {
        _onReadingMotionNavigationListener = onReadingMotionNavigationListener;

        // The listener is always stored but reaches the navigator only if guided navigation is on
        // at the time of this call.
        if (_document.getReaderSettings().isGuidedNavigationActivated()) {
            _readingMotionNavigator
                    .setOnReadingMotionNavigationListener(_onReadingMotionNavigationListener);
        }
    }

    public void setOnReadingMotionNavigationListenerReflow(
            OnReadingMotionNavigationListener listener) {
        _onReadingMotionNavigationListenerReflow = listener;

        if (_document.getReaderSettings().isGuidedNavigationActivated()) {
            _readingMotionNavigator.setOnReadingMotionNavigationListenerReflow(
                    _onReadingMotionNavigationListenerReflow);
        }
    }

    /**
     * Configurer un listener pour la détéction du readingMotion
     *
     * @param onReadingMotionDetectorListener
     */
    public void setOnReadingMotionDetectorListener(
            OnReadingMotionDetectorListener onReadingMotionDetectorListener) {
        _onReadingMotionDetectorListener = onReadingMotionDetectorListener;
    }

    /**
     * Controller that every layout element reports its actions to.
     */
    public AveActionController getAveActionController() {
        return _aveActionController;
    }

    public ReadingMotionNavigator getReadingMotionNavigator() {
        return _readingMotionNavigator;
    }

    public void setReadingMotionNavigator(ReadingMotionNavigator readingMotionNavigator) {
        _readingMotionNavigator = readingMotionNavigator;
    }

    /**
     * Depth-first search through the given elements and the current container of each visible
     * sub-layout; the scan does not stop at a match, so the last match in list order wins, and
     * null is returned when none is found.
     */
    public LayoutElement<?> findLayoutElementByID(String layoutElementID,
            List<LayoutElement<?>> layoutElements) {
        LayoutElement<?> result = null;
        for (LayoutElement<?> layoutElement : layoutElements) {
            if (layoutElement != null) {
                // Elements without an ID are never matched, but they are still descended into if
                // they are visible sub-layouts.
                if (layoutElement.getLayoutElementDescription().getID() != null
                        && layoutElement.getLayoutElementDescription().getID()
                                .equals(layoutElementID)) {
                    result = layoutElement;
                } else if (layoutElement instanceof LESubLayout
                        && layoutElement.getVisibility() == View.VISIBLE) {
                    LayoutContainer subLayoutContainer = ((LESubLayout) layoutElement)
                            .getCurrentLayoutContainer();
                    if (subLayoutContainer != null) {
                        LayoutElement<?> resultTemp = findLayoutElementByID(layoutElementID,
                                subLayoutContainer.getLayoutElements());
                        if (resultTemp != null) {
                            result = resultTemp;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Collects every element carrying the group ID, descending into the current container of each
     * sub-layout whether visible or not; it returns an empty list when nothing matches.
     */
    public List<LayoutElement<?>> findLayoutElementByGroupID(String groupID,
            List<LayoutElement<?>> layoutElements) {
        List<LayoutElement<?>> result = new ArrayList<LayoutElement<?>>();
        for (LayoutElement<?> layoutElement : layoutElements) {
            for (String leGroupID : layoutElement.getLayoutElementDescription().getGroupsIDs()) {
                // The duplicate check covers only this level's list; matches from nested
                // sub-layouts are appended by addAll without it.
                if (leGroupID.equals(groupID) && !result.contains(layoutElement)) {
                    result.add(layoutElement);
                }
            }
            if (layoutElement instanceof LESubLayout) {
                LayoutContainer subLayoutContainer = ((LESubLayout) layoutElement)
                        .getCurrentLayoutContainer();
                if (subLayoutContainer != null) {
                    result.addAll(
                            findLayoutElementByGroupID(groupID, subLayoutContainer.getLayoutElements()));
                }
            }
        }

        return result;
    }

    public AVEDocument getAVEDocument() {
        return _document;
    }

    public ReaderGlobalListener getGlobalListener() {
        return _readerGlobalListeners;
    }

    /**
     * Method pour avancer/reculer un numéro actuelle de l'article
     */
    public void goToPreviousArticle() {
        // Page -1 means "the article itself"; from article 0 the request becomes article -1, which
        // the range check in goToPageInArticle ignores.
        goToPageInArticle(this.getCurrentArticleIndex() - 1, -1);
    }

    public void goToNextArticle() {
        goToPageInArticle(this.getCurrentArticleIndex() + 1, -1);
    }

    /**
     * Method pour avancer/reculer d'une page dans l'article actuelle
     */
    public void goToNextPage() {
        // No upper bound is checked here; the page pager receives the index as computed.
        goToPageInArticle(getCurrentArticleIndex(), getCurrentPageIndex() + 1);
    }

    public void goToPreviousPage() {
        goToPageInArticle(getCurrentArticleIndex(), getCurrentPageIndex() - 1);
    }

    /**
     * Public entry point; scroll animation is asked for, and the three-argument version may still
     * turn it off.
     */
    @Override
    public void goToPageInArticle(int indexArticle, int indexPage) {
        goToPageInArticle(indexArticle, indexPage, true);
    }

    /**
     * Chooses between an animated scroll and a jump (after an optional fade) for the target
     * article and page; article indexes outside the document are ignored.
     */
    public void goToPageInArticle(int indexArticle, int indexPage, boolean withScrollAnimation) {
        if (indexArticle >= 0 && indexArticle < _document.getArticles().size()) {
            if (!_isReaderInitialized) {
                withScrollAnimation = false;
            }
            int numArticle = this.getCurrentArticleIndex();
            int numPage = getCurrentPageIndex();

            // Récupère le pager de la page à cette index
            ILayoutPager layoutPager = this._pagerForArticles.getLayoutPager(indexArticle);
            int targetPage = 0;
            if (layoutPager != null) {
            	Pager targetPager = layoutPager.getPager();
            	if (targetPager != null){
            		targetPage = targetPager.getCurrentPage();
            	}
            }
            
            // Si c'est sur un sous pager: animer que si la diférence est de 1 ou 0
            withScrollAnimation = withScrollAnimation && ((indexArticle == numArticle 
            		&& Math.abs(numPage - indexPage) < 2) || (indexPage == targetPage && 
            			Math.abs(numArticle - indexArticle) < 2)) ? true : false;
            
            // Détermine quelle méthode utilisé en fonction de la magazine courant
            if (!withScrollAnimation) {
                // A page of -1 takes the article jump, which also handles "already on page 0 of
                // it".
                if (indexPage != -1) {
                    internalGoToPageInArticle(indexArticle, indexPage);
                } else {
                    internalGoToArticle(indexArticle, false);
                }
            } else {
                // In this branch one of the two conditions above held, so one of these first two
                // arms matches.
                if (indexArticle == numArticle) {
                    internalGoToPageInCurrentArticle(indexPage, true);
                } else if (indexPage == targetPage && indexArticle != numArticle) {
                    internalGoToArticle(indexArticle, true);
                } else if (indexPage < 0) {
                    internalGoToArticle(indexArticle, true);
                }
            }
        }
    }


    /**
     * Moves to the article, then starts the scene at once from the given reading motions, without
     * waiting for the page to load.
     */
    public void goToSceneInArticle(String sceneId, int indexArticle, List<ReadingMotion> readingMotions){
        goToPageInArticle(indexArticle, -1);
        getReadingMotionNavigator().initRMotionForGoToScene(sceneId, readingMotions);
    }

    /**
     * Without explicit reading motions the scene is parked until the article's elements are
     * loaded; onFinishedLELoading replays it.
     */
    public void goToSceneInArticle(String sceneId , int indexArticle) {
        if (indexArticle != _currentArticleIndex) {
            _goToSceneCalled = true;
            this._goToSceneIdPending.put(indexArticle, sceneId);
            goToPageInArticle(indexArticle, -1);
        } else if(!getCurrentLayoutContainer().isLELoaded()) {
            _goToSceneCalled = true;
            this._goToSceneIdPending.put(indexArticle, sceneId);
        } else {
            // The scene starts only on a spread page; on any other page model the call does
            // nothing.
            Page page = getCurrentLayoutContainer().getPageModel();
            if(page instanceof Spread) {
                Spread spr = (Spread) page;
                getReadingMotionNavigator().initRMotionForGoToScene(sceneId, spr.getReadingMotions());
            }
        }
    }

    /**
     * Finds which page of the scene's spread holds the scene, then either starts the zoom now or
     * parks it until that article has loaded; unknown scene ids are ignored.
     */
    public void goToScene(String sceneId, boolean withZoomAnimation) {
        Spread spr = this.getAVEDocument().getScenes().get(sceneId);
        if (spr != null) {
            Constants.Rect relativePageBoundsInSpread = new Constants.Rect();
            boolean isIntersect = false;
            int i;
            // Walks the pages left to right, keeping each page's bounds relative to the spread,
            // and stops after the first page that intersects the scene rectangle; with two pages
            // each half as wide as the spread, a scene beginning 60 % across meets page 1.
            for (i = 0; i < spr.getPages().size() && !isIntersect; ++i) {
                Page currentPage = spr.getPages().get(i);
                // Shifts the origin by the previous page's width; width is still 0 on the first
                // pass, so page 0 starts at origin 0.
                relativePageBoundsInSpread.origin.x += relativePageBoundsInSpread.size.width;
                relativePageBoundsInSpread.size.height = currentPage.getSize().height / spr.getSize().height;
                relativePageBoundsInSpread.size.width = currentPage.getSize().width / spr.getSize().width;

                Constants.Rect relativeSceneBounds = this.getAVEDocument().getSceneRect().get(sceneId);
                if (relativePageBoundsInSpread.isIntersect(relativeSceneBounds)) {
                    isIntersect = true;
                }
            }
            // The loop counter has already moved past the matching page, hence -1; when no page
            // intersects, this is the last page of the spread.
            int pageIndexInSpread = i - 1;
            this._goToSceneWithScaleAnimation = withZoomAnimation;
            if (spr != null){
                int indexArticle = spr.getArticleIndex();
                if (indexArticle != _currentArticleIndex) {
                    _goToSceneCalled = true;
                    this._goToSceneIdPending.put(indexArticle, sceneId);
                    // Jumps to spread 0 of the article at the computed page; the scene itself
                    // starts when the elements report as loaded.
                    goToPageInSpreadInArticle(indexArticle, 0, pageIndexInSpread, null);
                } else if(!getCurrentLayoutContainer().isLELoaded()) {
                    _goToSceneCalled = true;
                    this._goToSceneIdPending.put(indexArticle, sceneId);
                } else if(_goToSceneWithScaleAnimation || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    Page page = getCurrentLayoutContainer().getPageModel();
                    if(page instanceof Spread) {
                        getReadingMotionNavigator()
                                        .initRMotionForGoToScene(
                                                sceneId,
                                                getAVEDocument().getSceneRect()
                                                        .get(sceneId));
                    }
                }
            }
        }
    }

    /**
     * Animated version of the spread jump: it decides about animation like goToPageInArticle, with
     * the spread index in place of the page, and records that choice for a parked replay.
     */
    public void goToPageInSpreadInArticle(int indexArticle, int indexSpread, int indexPage,
            AnimationMultiple.AnimationMultipleListener listener, boolean withScrollAnimation) {
        if (!_isReaderInitialized) {
            withScrollAnimation = false;
        }
        int numArticle = this.getCurrentArticleIndex();
        int numPage = getCurrentPageIndex();
        
    	ILayoutPager layoutPager = this._pagerForArticles.getLayoutPager(indexArticle);
        int targetPage = 0;
        if (layoutPager != null) {
        	Pager targetPager = layoutPager.getPager();
        	if (targetPager != null){
        		targetPage = targetPager.getCurrentPage();
        	}
        }

       // Same rule as in goToPageInArticle: the current article with spreads at most one apart, or
       // a neighbouring article already showing the target spread.
       withScrollAnimation = withScrollAnimation && ((indexArticle == numArticle
    		   && Math.abs(numPage - indexSpread) < 2) 
    		   || (indexSpread == targetPage && Math.abs(numArticle - indexArticle) < 2)) ? true : false;
        this._isGoToPageInSpreadWithAnimation = withScrollAnimation;
        
        if (!withScrollAnimation) {
            goToPageInSpreadInArticle(indexArticle, indexSpread, indexPage, listener);
        } else {
            if (indexArticle == numArticle) {
                internalGoToPageInCurrentArticle(indexSpread, true);
            } else if (indexSpread == targetPage && indexArticle != numArticle) {
                internalGoToArticle(indexArticle, true);
            } else if (indexSpread < 0) {
                internalGoToArticle(indexArticle, true);
            }
        }
    }

    /**
     * Moves to a page inside a spread of an article: an index of -1 jumps to the article, another
     * article is reached with a snap direction, and the current article either moves at once or is
     * parked until its elements are loaded.
     */
    public void goToPageInSpreadInArticle(int indexArticle, int indexSpread, int indexPage,
            AnimationMultiple.AnimationMultipleListener listener) {
        int numArticle = this.getCurrentArticleIndex();

        if (indexSpread != -1){
        	if (indexArticle != this.getCurrentArticleIndex()) {
        		// Page 1 inside the spread snaps from the right; any other page index snaps from
        		// the left.
        		SnapDirectionType direction = SnapDirectionType.LEFT;
            	if (indexPage == 1){
            		direction = SnapDirectionType.RIGHT;
            	}
        		internalGoToPageInArticle(indexArticle, indexSpread, direction);
        	} else if (indexArticle == this.getCurrentArticleIndex() && 
        			(_pagerForArticles.getLayoutPager(numArticle).getLayoutContainer() == null 
        			|| !_pagerForArticles.getLayoutPager(numArticle).getLayoutContainer().isLELoaded())){
                 
        		// Parks the request under Point(article, page inside spread); onFinishedLECreated
        		// replays it through lunchGoToPageInSpreadAfterIsAtIndex.
        		_goToPageInSpreadCalled = true;
                this._goToPageInSpreadPending.put(new Point(indexArticle, indexPage), null);
                // Lance la méthode après le isAtIndex au bon index
        	} else {
        		internalGoToPageInSpread(indexPage, numArticle, null, false);
        	}
        }
        else{
        	internalGoToArticle(indexArticle, false);
        }
    }

    
    /**
     * Moves the layout container of the given article to a page of its spread, but only if that
     * article is still the current one; otherwise the request is dropped.
     */
    private void internalGoToPageInSpread(int indexPage, int numArticle, AnimationMultiple.AnimationMultipleListener listener, boolean withAnimation){
    	if (numArticle == this.getCurrentArticleIndex()) {
    		LayoutContainer layoutContainer = _pagerForArticles.getLayoutPager(numArticle).getLayoutContainer();
    		layoutContainer.goToPage(indexPage, listener, withAnimation);
    	}			
    }

    
    /**
     * Jump without scroll animation; if already on the target, listeners are still told and the
     * view is faded back in, because no load will follow to do it.
     */
    private void internalGoToPageInArticle( final int indexArticle, final int indexPage) {
        int numArticle = this.getCurrentArticleIndex();
        int numPage = getCurrentPageIndex();

        if (numArticle == indexArticle && numPage == indexPage) {
            LayoutContainer layoutContainer = _pagerForArticles.getLayoutPager(numArticle)
                    .getLayoutContainer();
            _readerGlobalListeners.performGoToPageInArticle(layoutContainer, indexArticle,
                    indexPage);
            fadeInReaderView();
        } else {
            // Touch input is turned off before the jump and turned back on by isAtIndex or by the
            // end of an animation.
            EventWellLayout.getInstance(_context).desactivate();
            fadeOutReaderView(new Runnable() {
                @Override
                public void run() {
                    // Runs once the fade-out ends, or at once when fading is off or the view is
                    // already hidden.
                    _pagerForArticles.goToPageInArticle(indexArticle, indexPage);
                }
            });
        }
    }

    /**
     * Same as the two-argument jump, passing the snap direction on to the pager.
     */
    private void internalGoToPageInArticle( final int indexArticle, final int indexPage,
    		final SnapDirectionType direction) {
        int numArticle = this.getCurrentArticleIndex();
        int numPage = getCurrentPageIndex();

        if (numArticle == indexArticle && numPage == indexPage) {
            LayoutContainer layoutContainer = _pagerForArticles.getLayoutPager(numArticle)
                    .getLayoutContainer();
            _readerGlobalListeners.performGoToPageInArticle(layoutContainer, indexArticle,
                    indexPage);
            fadeInReaderView();
        } else {
            EventWellLayout.getInstance(_context).desactivate();
            fadeOutReaderView(new Runnable() {
                @Override
                public void run() {
                    _pagerForArticles.goToPageInArticle(indexArticle, indexPage, direction);
                }
            });
        }
    }

    /**
     * Goes to an article's first page; the already-there case only notifies listeners and fades
     * in.
     */
    private void internalGoToArticle(final int article, boolean withScrollAnimation) {
        int numArticle = this.getCurrentArticleIndex();
        int numPage = this.getCurrentPageIndex();

        if (numArticle == article && numPage == 0) {
            LayoutContainer layoutContainer = _pagerForArticles.getLayoutPager(numArticle)
                    .getLayoutContainer();
            _readerGlobalListeners.performGoToPageInArticle(layoutContainer, article, 0);
            fadeInReaderView();
        } else {
            // Any guided reading motion is stopped before leaving the current article.
            _readingMotionNavigator.stop();
            EventWellLayout.getInstance(_context).desactivate();

            // Only a neighbouring article is scrolled to; farther articles fade and jump, for
            // example from article 1 to article 4.
            withScrollAnimation = withScrollAnimation && Math.abs(numArticle - article) < 2 ? true
                    : false;
            if (!withScrollAnimation) {
                fadeOutReaderView(new Runnable() {
                    @Override
                    public void run() {
                        _pagerForArticles.goToArticle(article, false);
                    }
                });
            } else {
                _pagerForArticles.goToArticle(article, true);
            }
        }
    }

    /**
     * Scrolls within the current article; -1 is ignored, and the current page only triggers
     * notification and fade-in.
     */
    private void internalGoToPageInCurrentArticle(int pageIndex, boolean withScrollAnimation) {
        if (pageIndex != -1) {
            int numArticle = this.getCurrentArticleIndex();
            int numPage = this.getCurrentPageIndex();

            if (numPage == pageIndex) {
                LayoutContainer layoutContainer = _pagerForArticles.getLayoutPager(numArticle)
                        .getLayoutContainer();
                _readerGlobalListeners.performGoToPageInArticle(layoutContainer, numArticle,
                        pageIndex);
                fadeInReaderView();
            } else {
                EventWellLayout.getInstance(_context).desactivate();
                _pagerForArticles.goToPageInCurrentArticle(pageIndex, true);
            }
        }
    }

    /**
     * Does nothing unless the document uses fade transitions; it always cancels the fallback
     * timer, and it animates only if the view is currently hidden.
     */
    private void fadeInReaderView() {
        if (_document.hasFadeTransitionEnable()) {
            _handler.removeCallbacks(_fadeOutTimeOutRunnable);
            if (getVisibility() == View.INVISIBLE) {
                setVisibility(View.VISIBLE);
                this.startAnimation(_fadeInAnimation);
            }
        }
    }

    /**
     * Runs the callback once the view is hidden: after the fade when fading is on and the view is
     * visible, otherwise at once.
     */
    private void fadeOutReaderView(final Runnable onHiddenRunnable) {
        if (_document.hasFadeTransitionEnable()) {
            if (getVisibility() == View.VISIBLE) {
                // A new listener is set on every call and replaces the previous one, so only the
                // latest callback runs when the shared animation ends.
                _fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(View.INVISIBLE);
                        onHiddenRunnable.run();
                    }
                });
                this.startAnimation(_fadeOutAnimation);
                // Arms the fallback that shows the view again if the following load does not fade
                // it in.
                _handler.postDelayed(_fadeOutTimeOutRunnable, 3000);
            } else {
                onHiddenRunnable.run();
            }
        } else {
            onHiddenRunnable.run();
        }
    }

    /**
     * Method pour récupérer le pager de la page donnée en paramètre.
     *
     * @param numArticle article demandé
     * @return le pager assigné à l'article 'numArticle'
     */
    public Pager getPagerPages(int numArticle) {
        // Returns null when the article has no layout pager or that pager has no page pager.
        Pager p = null;

        ILayoutPager lp = this._pagerForArticles.getLayoutPager(numArticle);
        if (lp != null) {
            p = lp.getPager(); 
        }
        return p;
    }

    /**
     * Assumes the article pager has a current layout pager; callers use it once the reader has
     * reached an index.
     */
    public LayoutContainer getCurrentLayoutContainer() {
    	return _pagerForArticles.getCurrentLayoutPager().getLayoutContainer();
    }
    
    @Override
    public int getCurrentArticleIndex() {
        return _pagerForArticles.getCurrentPage();
    }

    @Override
    public int getCurrentPageIndex() {
    	// Defaults to 0 when the current article has no layout pager or no page pager.
    	int pageIndex = 0;
        Pager p = null;

        ILayoutPager lp = this._pagerForArticles.getLayoutPager(getCurrentArticleIndex());
        if (lp != null) {
        	p = lp.getPager();
        }
        if (p != null){
        	pageIndex = p.getCurrentPage();
        }
        	
        return pageIndex;
    }

    /**
     * Method pour récupérer le pager des articles.
     *
     * @return le pager
     */
    public Pager getPagerArticles() {
        return _pagerForArticles;
    }

    @Override
    public void onPause() {
        // The pager pauses first; the persistence singletons are released afterwards and rebuilt
        // in onResume.
        _pagerForArticles.onPause();

        LEPersistance.releaseInstance();
        Persistor.releaseInstance();
        ReaderPersistance.releaseInstance();
    }

    @Override
    public void onResume() {

        // Persistence is rebuilt for this document's path before the pager resumes, so resumed
        // pages can use it.
        Persistor.getInstance(getContext()).initialize(getAVEDocument().getDocumentPath());
        ReaderPersistance.getInstance(this, getAVEDocument());

        _pagerForArticles.onResume();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // Stopping tile loading is the only work done when the activity stops.
        TileLoader.getInstance().stopAnyTask();
    }

    /**
     * Tears the reader down: outside listeners are told first, then pager content is unloaded and
     * destroyed, views are removed, persistence is released through onPause, and the shared
     * singletons are dropped.
     */
    public void release() {
        _readerGlobalListeners.performOnReleased(this);

        _pagerForArticles.unload();
        _pagerForArticles.unload();
        _pagerForArticles.destroy(-1);
        _pagerForArticles.destroy(1);
        _pagerForArticles.destroy(0);

        _pagerForArticles.removeAllViews();
        this.removeAllViews();

        // Reuses onPause so the persistence singletons are released here too.
        onPause();
        LayoutElementFactory.releaseInstance();
        GalleryControler.release();
        BitmapCache.releaseInstance();
        PdfContainer.releaseInstance();
        // Drops the event bus, and with it this view's listener registrations.
        DispatchListenersManager.releaseInstance();
        EventWellLayout.releaseInstance();
        ReusedBitmapCache.releaseInstance();
        RenderPreviewsEngine.releaseInstance();
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Called when a pager settles on an index; it marks the reader initialised, restores touch,
     * hooks guided-navigation detection, and runs any marker action waiting for a page that was
     * already loaded.
     */
    @Override
    public void isAtIndex(Pager sender, int index, ITouchEventWell eventWell) {
        if (!this._isReaderInitialized) {
            this._isReaderInitialized = true;
        }

        // While a guided reading motion runs, touch stays off.
        if(!_readingMotionNavigator.isRunning()) {
			EventWellLayout.getInstance(_context).activate();        	
        }

        if(_document.getReaderSettings().isGuidedNavigationActivated()) {
            getCurrentLayoutContainer().getReadingMotionDetector()
                    .addOnReadingMotionDetectorListener(_onReadingMotionDetectorListener);
		}
        super.isAtIndex(sender, index, eventWell);

        // goToAnchor reached an already loaded page: its elements will not load again, so the
        // pending marker action runs now.
        if (_lunchMarkerInIsAtIndex) {
            _lunchMarkerInIsAtIndex = false;
            launchPagePendingAveAction();
        }
        
        // Preview rendering follows the current page only for spread pages.
        Page currentArticle = getCurrentLayoutContainer().getPageModel();
        if (currentArticle instanceof Spread) {
            RenderPreviewsEngine.getInstance().changeCurrentPage(currentArticle);
        }
    }

    /**
     * Replays the parked spread jump for the current article: if several are parked, the last one
     * found in the map wins; it is removed before the move so it runs once.
     */
    public void lunchGoToPageInSpreadAfterIsAtIndex() {
        int articleIndex = this.getCurrentArticleIndex();

        Point key = null;
        AnimationMultiple.AnimationMultipleListener value = null;
        for (Map.Entry<Point, AnimationMultiple.AnimationMultipleListener> pageChangeSpreadEntry : this._goToPageInSpreadPending
                .entrySet()) {
            Point position = pageChangeSpreadEntry.getKey();
            if (articleIndex == position.x) {
                key = position;
                value = pageChangeSpreadEntry.getValue();
            }
        }

        if (key != null) {
            this._goToPageInSpreadPending.remove(key);
            // Uses key.y as the page inside the spread and the animation choice recorded by the
            // last five-argument call.
            internalGoToPageInSpread(key.y, key.x, value, _isGoToPageInSpreadWithAnimation);
        }
    }

    /**
     * Permet detecter si le gotToPageInSpreadInArticle est appelé sur l'article donné en paramètre
     */
    public boolean didCallGoToPageInSpreadAt(int articleIndex) {
        boolean result = false;

        Iterator<Map.Entry<Point, AnimationMultiple.AnimationMultipleListener>> entries = this._goToPageInSpreadPending
                .entrySet().iterator();
        while (entries.hasNext() && !result) {
            Map.Entry<Point, AnimationMultiple.AnimationMultipleListener> ent = entries.next();
            Point position = ent.getKey();
            if (articleIndex == position.x) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Starts the parked scene for the given article: on a spread page it zooms at once when the
     * scene touches the visible page and zoom is allowed, otherwise it moves to the other page and
     * lets _pageListener start it.
     */
    public void lunchGoToSceneAfterIsAtIndex(LayoutContainer sender, int index) {
        if(this._goToSceneIdPending.containsKey(index)) {
            String sceneId = this._goToSceneIdPending.get(index);
            Page page = getCurrentLayoutContainer().getPageModel();
            if(page instanceof Spread) {
                Spread sp = (Spread) page;
                int n = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
                Constants.Rect relativePageBoundsInSpread = getCurrentLayoutContainer().getRelativePageBoundsInSpread(n);

                Constants.Rect relativeSceneBounds = this.getAVEDocument().getSceneRect().get(sceneId);
                // Zooming at once needs both an intersection and either the zoom flag or an
                // orientation other than landscape.
                if(relativePageBoundsInSpread.isIntersect(relativeSceneBounds) && (_goToSceneWithScaleAnimation || getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE)) {
                    getReadingMotionNavigator()
                            .initRMotionForGoToScene(sceneId,
                                    getAVEDocument().getSceneRect().get(sceneId));
                    this._goToSceneIdPending.remove(index);
                } else {
                    // Recorded for _pageListener, which reads the scene under this index once the
                    // move ends.
                    _currentIndexPageToGo = index;
                    // Mirrors the page inside the spread: with two pages, page 0 goes to 1 and
                    // page 1 goes to 0; the pending scene stays in the map until _pageListener
                    // removes it.
                    getCurrentLayoutContainer().goToPage(sp.getPages().size() - 1 - n, _pageListener, false);
                }
            } else {
                // On a non-spread page the scene starts at once from its rectangle.
                getReadingMotionNavigator()
                        .initRMotionForGoToScene(sceneId, getAVEDocument().getSceneRect().get(sceneId));
                this._goToSceneIdPending.remove(index);
            }
        }
    }

    // Verrouille l'orientation pendant le changement d'écran
    @Override
    public void onScreenBeginSwitching(PagerLayout sender, int screen, ITouchEventWell event) {
        // The lock is released again in onScreenSwitched, or in onFinishedLELoading for non-swipe
        // switches.
        lockCurrentOrientation();
    }

    @Override
    public void onScreenSwitched(PagerLayout sender, int screen, ITouchEventWell event) {
        unlockCurrentOrientation();
    }

    /**
     * Keeps the current orientation family during a switch; the sensor variants still allow
     * flipping within landscape or within portrait; nothing happens while an explicit lock is in
     * force.
     */
    public void lockCurrentOrientation() {
        if(!this._isLocked) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this._context.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this._context.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
            } else {
                this._context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }
    
    /**
     * Explicit lock: fixes the exact current orientation and sets _isLocked, so automatic locking
     * and unlocking stop until onOrientationUnlocked.
     */
    public void overideLockCurrentOrientation() {
        this._isLocked = true;
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        		_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            	_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
            	_context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        
    }

    /**
     * Returns to the orientations the document allows, unless an explicit lock is in force.
     */
    public void unlockCurrentOrientation() {
        if(!this._isLocked) {
            applyOrientation(this._context, this.getAVEDocument());
        }
    }

    /**
     * Both layouts free the sensor; only landscape or only portrait limits rotation to that
     * family; with neither, the orientation is left unspecified.
     */
    public static void applyOrientation(Activity activity, AVEDocument document) {
        if (document.isAvailableHLayout() && document.isAvailableVLayout()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (document.isAvailableHLayout()) {
            activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
        } else if (document.isAvailableVLayout()) {
            activity.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Effectue un zoom +/- pour définir la vue courant à une surperficie donné
     * et à une échelle donné
     *
     * @param scale nouveau zoom
     * @param zone zoom sur une zone précise
     */
    public void startPageAnimationMoveTo(Constants.Rect zone, double scale) {
        LayoutContainer currentLayoutContainer = this.getCurrentLayoutContainer();

        currentLayoutContainer.getAnimationsManager().setAnimationMultipleListener(this);
        currentLayoutContainer.getAnimationsManager().startAnimationMoveToRect(zone, scale);
    }

    @Override
    public void onAnimationMultipleStarted(Object sender) {
    }

    @Override
    public void onAnimationMultipleChanged(Object sender, float[] values) {
    }

    /**
     * Drops itself as listener, restores touch and, if snapTo had turned off loading, turns it
     * back on and loads.
     */
    @Override
    public void onAnimationMultipleEnded(Object sender) {
        ((LayoutContainerAnimManager) sender).setAnimationMultipleListener(null);

        EventWellLayout.getInstance(_context).activate();
        if (!this._pagerForArticles.isEnableLoadCalled()) {
            this._pagerForArticles.enableLoadCalled(true);
            this._pagerForArticles.load();
        }
    }

    @Override
    public void onAnimationMultipleStopped(Object sender) {
    }


    /**
     * Moves to the article holding the page ID with loading turned off; the listener is added to
     * the article pager and stays registered after the move.
     */
    public void snapTo(OnPagerChangeListener listener, String pageID) {
        int articleIndex = getArticleIndexForPageID(pageID);
        _pagerForArticles.addOnPagerChangeListener(listener);
        _pagerForArticles.enableLoadCalled(false);
        _pagerForArticles.goToArticle(articleIndex, true);
    }

	/**
	 * Scans every article's pages in the document's best layout; the last matching article is
	 * returned, and 0 when no page matches, so unknown IDs resolve to the first article.
	 */
	public int getArticleIndexForPageID(String pageID) {
        int articleTargetedIndex = 0;
        int indexArticle = 0;

        LayoutDescription bestLayout = _document.getBestLayout(_context);
        for (Article article : _document.getArticles()) {
            for (Page page : article.getLayout(bestLayout).getPages()) {
                if (page.getIndex().equals(pageID)) {
                    articleTargetedIndex = indexArticle;
                }
            }
            indexArticle++;
        }
		return articleTargetedIndex;
	}

    public void showScrollBars(boolean showScrollBar){
		_pagerForArticles.showScrollBars(showScrollBar);
	}

    @Override
    public void onFinishedUnloading(LayoutContainer sender) {}

    @Override
    public void onFinishedPreloading(LayoutContainer sender) {}

    @Override
    public void onFinishedLoading(LayoutContainer sender) {}

    /**
     * Wires every newly created element to the action controller, then replays a parked spread
     * jump aimed at this container's article.
     */
    @Override
    public void onFinishedLECreated(LayoutContainer sender, List<LayoutElement<?>> layoutElements) {
        for (LayoutElement<?> layoutElement : layoutElements) {
            layoutElement.setOnActionListener(this._aveActionController);
        }

        if (_goToPageInSpreadCalled && didCallGoToPageInSpreadAt(sender.getPageModel().getArticleIndex())) {
            lunchGoToPageInSpreadAfterIsAtIndex();
            _goToPageInSpreadCalled = false;
        }
    }


    /**
     * Runs when a container's elements are loaded: listeners are attached, orientation is released
     * for non-swipe switches, pending work for the current page is run, a parked scene is started,
     * and the view fades in.
     */
    @Override
    public void onFinishedLELoading(LayoutContainer sender, List<LayoutElement<?>> layoutElements) {
        for (LayoutElement<?> layoutElement : layoutElements) {
            layoutElement.accept(_leMediaVisitor);
            layoutElement.accept(_leSubLayoutVisitor);
        }

        // With swipe switches, onScreenSwitched releases the lock; other switch types are released
        // here unless a reading motion is running.
        if(_pagerForArticles.getSwitchPageEventType() != AVEDocument.NavigationModeType.SWIPE
                && !_readingMotionNavigator.isRunning()) {
            this.unlockCurrentOrientation();
        }

        // Neighbouring containers also load; only the one matching the current article and page
        // runs the pending marker and page-load listeners.
        if(sender.getPageModel().getArticleIndex() == getCurrentArticleIndex()
                && sender.getPageModel().getIndexInArticle() == getCurrentPageIndex()) {
            // Cleared here so isAtIndex does not run the same marker action a second time.
            if (_lunchMarkerInIsAtIndex) {
                _lunchMarkerInIsAtIndex = false;
            }
            launchPagePendingAveAction();
            performOnPageLoad(sender);

        }
        // Checked for every loaded container; _goToSceneCalled is cleared even when this container
        // held no pending scene.
        if (_goToSceneCalled || this._goToSceneIdPending.containsKey(sender.getPageModel().getArticleIndex())) {
            lunchGoToSceneAfterIsAtIndex(sender ,sender.getPageModel().getArticleIndex());
            _goToSceneCalled = false;
    }

        // Fading in after each load ends a fade-out started by a jump and cancels its fallback
        // timer.
        fadeInReaderView();
    }

    /**
     * Listeners for the current article and page are taken out of the map before they are called,
     * so each is notified once.
     */
    private void performOnPageLoad(LayoutContainer sender) {
        if (_onPageLoadListener != null && _onPageLoadListener.size() > 0) {
            List<OnPageLoadListener> listeners = launchPagePendingOnPageLoadListener();
            if (listeners != null) {
                for (OnPageLoadListener l : listeners) {
                    l.currentPageLoaded(sender,getCurrentArticleIndex());
                }
            }
        }
    }

    /**
     * Returns the article pager first, followed by that article's page pager when it has one.
     */
    public List<Pager> getPagers(int articleIndex) {
    	List<Pager> pagerList = new ArrayList<Pager>();
    	pagerList.add(_pagerForArticles);
    	ILayoutPager lp = _pagerForArticles.getLayoutPager(articleIndex);
        if (lp != null) {
        	Pager pagerPage = lp.getPager();
        	if (pagerPage != null){
        		pagerList.add(pagerPage);
        	}
        }
        return pagerList;
    }

    /**
     * True while the current container's animation manager is running.
     */
    public boolean isAnimationRunning() {
        LayoutContainer currentLayoutContainer = this.getCurrentLayoutContainer();
        return currentLayoutContainer.getAnimationsManager().isRunning();
    }

    /**
     * Force le rafraichissement des pages de la vue courante
     */
    public void forceRefresh() {
        // Positions are read before the cells refresh, then restored without animation.
        int articleIndex = this.getCurrentArticleIndex();
        int spreadIndex = this.getCurrentPageIndex();
        int pageIndex = this.getCurrentLayoutContainer().getCurrentPageIndex();
        this._pagerForArticles.refreshCells();
        this.goToPageInSpreadInArticle(articleIndex, spreadIndex, pageIndex, null, false);
    }
    
    public void refresh() {
    	_pagerForArticles.refresh();
    }

    public void removeBottomOffset() {
        this.getCurrentLayoutContainer().removeBottomOffset();
    }

    public void setBottomOffset(int offset) {
        this.getCurrentLayoutContainer().setBottomOffset(offset);
    }

    /**
     * Extern links first ask the user, with the action as dialog tag; dialogResponse opens them
     * outside on a positive answer, while other links open in the full-screen web activity with a
     * fade-in.
     */
    public void goToWeb(View sender, AveActionGoToWeb aveActionGoToWeb) {
        if(aveActionGoToWeb.isExternMode()) {
            DialogUtils.showSimpleQuestionDial(_context, R.drawable.afdpreaderengine_ic_fullscreen, aveActionGoToWeb.getWarningTitle(),
                    aveActionGoToWeb.getWarningMessage(), aveActionGoToWeb.getValidLabel(), aveActionGoToWeb.getCancelLabel(), this, aveActionGoToWeb);

        }
        else {
            if(sender instanceof LayoutElement) {
                // Only layout-element senders are reported to the global listener.
                _readerGlobalListeners.performGoToWeb((LayoutElement<?>) sender, aveActionGoToWeb.getUrl());
            }
            Intent i = new Intent(_context, LEWebViewFullScreenActivity.class);
            i.putExtra(LEWebViewFullScreenActivity.EXTRA_WEB_LINK,
                    aveActionGoToWeb.getUrl());
            _context.startActivity(i);

            _context.overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    //External
    public void goToWebExternal(AveActionGoToWeb aveActionGoToWeb) {
        // Opens the URL with any app that handles ACTION_VIEW; if none resolves, the stock browser
        // component is named.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(aveActionGoToWeb.getUrl()));

        if (IntentSupport.isIntentAvailable(_context, i)) {
            _context.startActivity(i);
            _context.overridePendingTransition(android.R.anim.fade_in, 0);
        } else {
            i.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
            _context.startActivity(i);

            _context.overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    /**
     * Only the error tag leads to an action; any other cancelled dialog is ignored.
     */
    @Override
    public void dialogCancelled(Object tag) {
        if(tag.equals(ACTION_DIALOG_ERROR)) {
            _context.finish();
        }

    }

    /**
     * Finishes on the error tag whatever the answer; a positive answer for a web action opens it
     * outside.
     */
    @Override
    public void dialogResponse(boolean positive, Object tag) {
        if(tag.equals(ACTION_DIALOG_ERROR)) {
            _context.finish();
        } else if(tag instanceof AveActionGoToWeb && positive) {
            goToWebExternal((AveActionGoToWeb) tag);
        }
    }

    /**
     * Opens the popup activity; the element description and the current fit scale are passed as
     * extras, so the popup starts at the page's scale.
     */
    protected void showActivityPopup(AveActionShowPopup aveAction, boolean forceFullScreen, boolean addLEAfterAnim) {
    	Intent i = new Intent(_context, LEPopupActivity.class);

        i.putExtra("EXTRA_FORCE_FULL_SCREEN", forceFullScreen);
        i.putExtra("EXTRA_ADD_LE_AFTER_ANIM", addLEAfterAnim);
        i.putExtra("EXTRA_LAYOUT_ELEMENT_CONTENT", aveAction.getContent());
        i.putExtra("EXTRA_INITIAL_SCALE", getCurrentLayoutContainer().getScreenFitScale());

        _context.startActivity(i);
    }

	/**
	 * Full-screen popup activity that slides in from the bottom.
	 */
	protected void showActivityPopupFullScreen(AveActionShowPopup aveAction) {
		Intent i = new Intent(_context,LEPopupFullScreenActivity.class);
		i.putExtra("LESerializableContent", aveAction.getContent());
		_context.startActivity(i);
		_context.overridePendingTransition(R.anim.afdpreader_slide_bottom_to_top, R.anim.afdpreader_none);
	}

    /**
     * Picks the popup form from the popup type: full-screen activity, popup activity (elements
     * added after its animation when the content is video), popup activity for any other video
     * content, or an in-page popup anchored to the view.
     */
    protected void showPopup(View anchorView, AveActionShowPopup aveAction) {
        boolean fullScreen;
        int popupType = aveAction.getPopupType();
        LayoutElementDescription content = aveAction.getContent();
        boolean isVideo = content instanceof LEVideoDescription;
        // Type 2 : activité plein écran ; type 1 : activité popup
        if(popupType == AveActionShowPopup.POPUP_FULLSCREEN) {
			showActivityPopupFullScreen(aveAction);
        } else if (popupType == AveActionShowPopup.POPUP_ACTIVITY) {
        	fullScreen = false;
            showActivityPopup(aveAction, fullScreen, isVideo);
        } else if (isVideo) {
            fullScreen = false;
        	showActivityPopup(aveAction, fullScreen, isVideo);
        } else {
            double initialScale = getCurrentLayoutContainer().getScreenFitScale();
            // The in-page popup is kept so onConfigurationChanged can dismiss it.
            _lePopup = new LEPopupContainer(_context, aveAction.getContent(), initialScale);
            _lePopup.show(anchorView);
        }
    }

    /**
     * Stops guided reading before the base handles the change, then hides the current container
     * and dismisses an in-page popup; before the first isAtIndex only the base handling runs.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        if (this._isReaderInitialized) {
            _readingMotionNavigator.stop();
        }
        super.onConfigurationChanged(newConfig);
        if (this._isReaderInitialized) {
            getCurrentLayoutContainer().removeMask();
            getCurrentLayoutContainer().setVisibility(View.GONE);
            if (_lePopup != null && _lePopup.isShowing()) {
                _lePopup.dismiss();
            }
        }
    }

    /**
     * Turns results of full-screen video, image-collection and map activities back into actions,
     * sent through the controller with no sender so the inline element takes over the returned
     * state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        if(requestCode == LEVideo.REQUEST_FULL_SCREEN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEVideoDescription leVideoDesc =  (LEVideoDescription) data.getSerializableExtra("ExtraDescription");
                int currentPosition = data.getExtras().getInt("resultPosition");
                boolean isPlaying = data.getExtras().getBoolean("resultIsPlaying");
                if(leVideoDesc != null) {
                    AveActionMediaGoTo aveAction = new AveActionMediaGoTo();
                    aveAction.setContentId(leVideoDesc.getID());
                    aveAction.setTargetPosition(currentPosition);
                    aveAction.setPlaying(isPlaying);
                    // The rebuilt video action is not allowed to go full screen.
                    aveAction.setAllowedFullScreen(false);

                    getAveActionController().onAveActionHappened(null, aveAction);
                }
            }
        } else if(requestCode == LEImagesCollection.REQUEST_FULL_SCREEN) {
            if (resultCode == Activity.RESULT_OK && data != null) {
            	LEImageCollectionDescription layoutElemImageCollDesc = (LEImageCollectionDescription) data.getSerializableExtra("ExtraDescription");
				// Without the extra, the collection goes back to index 0.
				int index = data.getIntExtra("ExtraDiaporamaIndex", 0);
				
				if (layoutElemImageCollDesc != null) {
					AveActionChangeContentIndex aveAction = new AveActionChangeContentIndex();
					aveAction.setContentId(layoutElemImageCollDesc.getID());
					aveAction.setIndex(index);
					getAveActionController().onAveActionHappened(null, aveAction);
				}
			}
        } else if(requestCode == 6000) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				LEMapDescription layoutElementMapDesc = (LEMapDescription) data.getSerializableExtra("ExtraDescription");
				MapCameraPosition mapCamPos	= (MapCameraPosition) data.getSerializableExtra("ExtraCameraPosition");
				
				if (layoutElementMapDesc != null) {
					AveActionMapGoToLocation aveAction = new AveActionMapGoToLocation();
					aveAction.setContentId(layoutElementMapDesc.getID());
					aveAction.setLatitude(mapCamPos.getLat());
					aveAction.setLongitude(mapCamPos.getLng());
					aveAction.setZoom(mapCamPos.getZoom());
					aveAction.setMapType(mapCamPos.getMapType());
					
					getAveActionController().onAveActionHappened(null, aveAction);
				}
			}
		}
    }

    /**
     * True exactly for the three request codes that onActivityResult handles; both must stay in
     * step.
     */
    public boolean isRequestCodeTargeted(int requestCode) {
        boolean isReaderViewTargeted = false;
        isReaderViewTargeted = isReaderViewTargeted || requestCode == LEVideo.REQUEST_FULL_SCREEN;
        isReaderViewTargeted = isReaderViewTargeted || requestCode == LEImagesCollection.REQUEST_FULL_SCREEN;
        isReaderViewTargeted = isReaderViewTargeted || requestCode == 6000;

        return isReaderViewTargeted;
    }

    /**
     * Any reader-setting change saves the whole settings object, not just the changed property.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        if(isReaderPeristanceEnabled()) {
            _readerSettingsPersistor.save(_document.getReaderSettings());
        }
    }

    /**
     * Creates a ".cache" folder inside the document folder and gives the bitmap cache a 50 MiB
     * disk cache there (1024 × 1024 × 50 = 52,428,800 bytes).
     */
    protected void buildDiskCache() {
    	if (_document != null){
        	String cacheDirPath = _document.getDocumentPath() + File.separator + ".cache";
        	File cacheDirFile = new File(cacheDirPath);
        	if (!cacheDirFile.exists()){
        		cacheDirFile.mkdir();
        	}
        	BitmapCache.getInstance(_context).initDiskCache(cacheDirPath, "issueCache", 1024 * 1024 * 50);
    	}
   
    }

    /**
     * Static: the factory applies to all layout pager pages, not just this reader.
     */
    public static void setProgressBarFactory(ILayoutPagerPageOverlayFactory factory) {
        LayoutPagerPage.setOverlayFactory(factory);
        
    }

    /**
     * After the base handling, outside listeners learn the new article and page through the global
     * listener.
     */
    @Override
    protected void performPageSelected(int articleIndex, int pageIndex,
            boolean isChangedByGesture, NavigationDirection direction) {
        super.performPageSelected(articleIndex, pageIndex, isChangedByGesture, direction);
        _readerGlobalListeners.performGoToPageInArticle(getCurrentLayoutContainer(), articleIndex, pageIndex);
    }

    public EventWellLayout getEventWellLayout() {
        return _eventWellLayout;
    }

    /**
     * Va à la page de l'ancre donnée ; pour un marqueur de sous-layout, le saut au
     * marqueur est lancé une fois la page atteinte.
     *
     * @param anchorID
     */
    public void goToAnchor(String anchorID) {
        // Unknown anchor names are ignored.
        AVEDocument document = getAVEDocument();
        int articleIndex, pageIndex;
        Anchor anchorTarget = document.getAnchor(anchorID);
        if (anchorTarget != null) {
            articleIndex = anchorTarget.getArticleIndex();
            pageIndex = anchorTarget.getPageIndexInArticle();
            
            AveActionGoToMarker secondaryAction = null;
            // Only sub-layout markers need a second step; other anchors just move to their page.
            if (anchorTarget.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                secondaryAction = new AveActionGoToMarker();
                secondaryAction.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                secondaryAction.setContentId(anchorTarget.getLayoutElementID());
                secondaryAction.setMarkerId(anchorTarget.getName());
            }
            
            if (secondaryAction != null){
                registerPageChangeAction(articleIndex, pageIndex, secondaryAction);
            }
            // Already on the page: the marker action runs at once.
            if (articleIndex == getCurrentArticleIndex() && pageIndex == getCurrentPageIndex()){
                launchPagePendingAveAction();
            } else {
				// A target page that is already loaded will not report loading again, so isAtIndex
				// must run the marker; otherwise onFinishedLELoading runs it.
				if (_pagerForArticles.getLayoutPager(articleIndex) != null && _pagerForArticles.getLayoutPager(articleIndex).getLayoutContainer().isLELoaded()) {
					goToPageInArticle(articleIndex, pageIndex, true);
					_lunchMarkerInIsAtIndex = true;
	            } else {
	                goToPageInArticle(articleIndex, pageIndex, true);
	            }
			}
        }
    }

    /**
     * Negative page indexes are stored as 0, matching the clamping in launchPagePendingAveAction.
     */
    public void registerPageChangeAction(int articleIndex, int pageIndex, 
            AveActionGoToMarker action) {
        int i = pageIndex < 0  ? 0 : pageIndex;
        this._pagePendingAveActions.put(new Point(articleIndex, i), action);
    }

    /**
     * Runs and removes the marker action parked for the current article and page; with none parked
     * it does nothing.
     */
    private void launchPagePendingAveAction() {
        int articleIndex = getCurrentArticleIndex();
        int pageIndex = getCurrentPageIndex();
        if (pageIndex < 0){
        	pageIndex = 0;
        }
        Point key = null;
        AveActionGoToMarker value = null;
        for(Map.Entry<Point, AveActionGoToMarker> pageChangeActionEntry : this._pagePendingAveActions.entrySet()) {
            Point position = pageChangeActionEntry.getKey();
            if(articleIndex == position.x && pageIndex == position.y) {
                key = position;
                value = pageChangeActionEntry.getValue();
            }
        }

        if(key != null && value != null) {
            this._pagePendingAveActions.remove(key);
            executeGoToMarker(value);
        }
    }

    /**
     * Takes the listener list parked for the current article and page out of the map and returns
     * it, or null when none is parked.
     */
    private List<OnPageLoadListener> launchPagePendingOnPageLoadListener() {
        int articleIndex = getCurrentArticleIndex();
        int pageIndex = getCurrentPageIndex();
        if (pageIndex < 0){
        	pageIndex = 0;
        }
        Point key = null;
        List<OnPageLoadListener> value = null;
        for(Map.Entry<Point, List<OnPageLoadListener>> pageChangeActionEntry : this._onPageLoadListener.entrySet()) {
            Point position = pageChangeActionEntry.getKey();
            if(articleIndex == position.x && pageIndex == position.y) {
                key = position;
                value = pageChangeActionEntry.getValue();
            }
        }

        if(key != null && value != null) {
            this._onPageLoadListener.remove(key);
        }

        return value;
    }

    /**
     * Sends the marker to the first sub-layout among the action's target elements; when none is
     * found, it falls back to the scene containing the anchor's element, without zoom animation.
     */
    public void executeGoToMarker(AveActionGoToMarker action) {
        boolean calledGoToMarker = false;
        List<LayoutElement<?>> layoutElements = _aveActionController.getLayoutElementsTarget(action);

        for(int i = 0; i < layoutElements.size() && !calledGoToMarker; ++i) {
            LayoutElement<?> currentLayoutElement = layoutElements.get(i);
            if(currentLayoutElement != null && currentLayoutElement instanceof LESubLayout) {
                final LayoutElement<?> finalLayoutElement = currentLayoutElement;
                String markerID = action.getMarkerId();
                calledGoToMarker = true;
        		final Anchor anchor = this.getAVEDocument().getAnchors().get(markerID);
        		// Posted to the UI handler, so the jump runs after the current work finishes, not
        		// inside this call.
        		_handler.post(new Runnable() {
					@Override
					public void run() {
						((LESubLayout) finalLayoutElement).goToMarker(anchor);
					}
				});
            }
        }

        if(!calledGoToMarker) {
            String markerID = action.getMarkerId();
            final Anchor anchor = this.getAVEDocument().getAnchors().get(markerID);
            String sceneId = this.getAVEDocument().getSceneIdOfLayoutElement(anchor.getLayoutElementID());
            goToScene(sceneId, false);
        }
    }

    public void next(boolean withAnimation) {
        _pagerForArticles.nextPage(withAnimation);
    }

    public void previous(boolean withAnimation) {
        _pagerForArticles.previousPage(withAnimation);
    }

    /**
     * Listeners registered by page ID are keyed to page 0 of that article, so they fire only when
     * page 0 of the article becomes current.
     */
    public void addOnPageLoadListener(String pageID, OnPageLoadListener listener) {
        int articleIndex = getArticleIndexForPageID(pageID);
        List<OnPageLoadListener> listeners = this._onPageLoadListener.get(new Point(articleIndex, 0));
        if (listeners != null) {
            listeners.add(listener);
        } else {
            List<OnPageLoadListener> newListeners = new ArrayList<OnPageLoadListener>();
            newListeners.add(listener);
            this._onPageLoadListener.put(new Point(articleIndex, 0), newListeners);
        }
    }

    /**
     * Ajoute un listener notifié lors du chargement de la page donnée.
     */
    public void addOnPageLoadListener(int articleIndex, int pageIndex, OnPageLoadListener listener) {
        List<OnPageLoadListener> listeners = this._onPageLoadListener.get(new Point(articleIndex, pageIndex));
        if (listeners != null) {
            listeners.add(listener);
        } else {
            List<OnPageLoadListener> newListeners = new ArrayList<OnPageLoadListener>();
            newListeners.add(listener);
            this._onPageLoadListener.put(new Point(articleIndex, pageIndex), newListeners);
        }
    }

    /**
     * Removes the listener from every page's list; emptied lists stay in the map.
     */
    public void removeOnCurrentPageLoadListener(OnPageLoadListener listener) {
        for (List<OnPageLoadListener> listeners : _onPageLoadListener.values()) {
            listeners.remove(listener);
        }
    }

    /**
     * Retourne un tableau contenant les index de la page et de l'article demandé par la ReaderLocation.
     */
    public int[] goToLocation(ReaderLocation location) {
        AVEDocument document = this.getAVEDocument();

        int articleIndex, pageIndex, nbPages;
        articleIndex = pageIndex = nbPages = 0;
        int[] indexes = null;

        if (location instanceof AnchorLocation) {
            AnchorLocation anchorLoc = (AnchorLocation) location;
            Anchor anchorTarget = document.getAnchor(anchorLoc.getAnchorName());
            if (anchorTarget != null) {
                goToAnchor(anchorLoc.getAnchorName());
                articleIndex = anchorTarget.getArticleIndex();
                pageIndex = anchorTarget.getPageIndexInArticle();
                nbPages = document.getArticle(articleIndex).getNbrTotalPages();
                indexes = new int[]{articleIndex, pageIndex, nbPages};
            }
        } else if (location instanceof PagePositionLocation) {
            PagePositionLocation page = (PagePositionLocation) location;
            // Moves without scroll animation; the returned page is the page number from the
            // location, not its spread.
            goToPageInSpreadInArticle(page.getNumSection(), page.getNumSpread(), page.getNumPage(), null, false);
            articleIndex = page.getNumSection();
            pageIndex = page.getNumPage();
            nbPages = document.getArticle(articleIndex).getNbrTotalPages();
            indexes =  new int[] {articleIndex, pageIndex, nbPages};
        } else if (location instanceof SceneLocation) {
            SceneLocation sceneLocation = (SceneLocation) location;
            Spread spr = this.getAVEDocument().getScenes().get(sceneLocation.getSceneId());
            if (spr != null) {
                goToScene(sceneLocation.getSceneId(), false);
                articleIndex = spr.getArticleIndex();
                pageIndex = spr.getIndexInArticle();
                nbPages = document.getArticle(articleIndex).getNbrTotalPages();
                indexes = new int[]{articleIndex, pageIndex, nbPages};
            }
        } else if(location instanceof ElementLocation) {
            ElementLocation loc = (ElementLocation) location;
            String sceneId = this.getAVEDocument().getSceneIdOfLayoutElement(loc.getElementID());
            Spread spr = this.getAVEDocument().getScenes().get(sceneId);
            // Used only when the element belongs to no scene.
            Point indexInMag = this.getAVEDocument().getLayoutElementByPage().get(loc.getElementID());
            if(spr != null) {
                goToScene(sceneId, false);
                articleIndex = spr.getArticleIndex();
                pageIndex = spr.getIndexInArticle();
                nbPages = document.getArticle(articleIndex).getNbrTotalPages();
                indexes = new int[]{ articleIndex, pageIndex, nbPages };
            } else if(indexInMag != null) {
                goToElement(loc.getElementID());
                articleIndex = indexInMag.x;
                pageIndex = indexInMag.y;
                // The page count is not looked up in this branch, so it stays 0.
                indexes = new int[]{ articleIndex, pageIndex, nbPages };
            }
        }
        return indexes;

    }

	/**
	 * Elements with a known page go to that article and page; otherwise the scene containing the
	 * element is used, without zoom animation.
	 */
	public void goToElement(String elementID) {
		AVEDocument document = this.getAVEDocument();
        Point pageIndex = document.getLayoutElementByPage().get(elementID);
        if (pageIndex != null) {
       		goToPageInArticle(pageIndex.x, pageIndex.y);
        } else {
            String sceneId = this.getAVEDocument().getSceneIdOfLayoutElement(elementID);
            goToScene(sceneId, false);
        }
	}

    public void setPreviewsResolution(Point resolution) {
        // Resolution changes are kept only when the low-preview-quality option is on.
        if (ReaderEngineConstants.LOW_PREVIEW_QUALITY_OPTION_ENABLED) {
            this.getAVEDocument().getReaderSettings().setPreviewsResolution(resolution);
        }
    }

    /**
     * Event-bus lock request: the current exact orientation is fixed until onOrientationUnlocked.
     */
    @Override
    public void onOrientationLocked() {
        overideLockCurrentOrientation();
    }

    @Override
    public void onOrientationUnlocked() {
        // The flag is cleared first, so that unlockCurrentOrientation re-applies the document
        // orientation at once.
        this._isLocked = false;
        unlockCurrentOrientation();
    }
}
