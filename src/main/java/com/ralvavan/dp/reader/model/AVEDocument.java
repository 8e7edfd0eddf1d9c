package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.graphics.Point;

import com.ralvavan.dp.reader.model.gallery.AVEGallery;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.stats.StatSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed document: its articles (each with one layout per orientation holding its pages), the
 * layouts, scenes, anchors, medias and parts, and the reader options. Display options are kept in
 * the shared ReaderSettings that every page refers to.
 */
public class AVEDocument {

    public enum NavigationModeType {
        NONE, SCROLL, SWIPE
    }

    /** Key of the layout description registered by createDefaultLayout(). */
    public static final String DEFAULT_LAYOUT_ID = "default";

    private String _documentPath;

    private final List<Article> _articles = new ArrayList<Article>();
    private final Hashtable<String, LayoutDescription> _layoutDesc = new Hashtable<String, LayoutDescription>();
    /** Pages by zave part name ("" for pages outside any part). */
    private final Map<String, List<Page>> _parts = new LinkedHashMap<String, List<Page>>();
    /**
     * Only changed by createUniqueId, which is synchronized.
     */
    private int _uniqueIdCounter;

    private final Map<String, Spread> _scenes = new HashMap<String, Spread>();
    private final Map<String, Constants.Rect> _sceneRect = new HashMap<String, Constants.Rect>();
    private final Map<String, String> _sceneType = new HashMap<String, String>();
    private final Map<String, String> _layoutElementsByScenes = new HashMap<String, String>();
    private final Map<String, Point> _layoutElementByPage = new HashMap<String, Point>();
    private final Map<String, Anchor> _anchors = new HashMap<String, Anchor>();
    private final Map<String, Media> _medias = new HashMap<String, Media>();

    private final ReaderSettings _readerSettings = new ReaderSettings();
    private final AVEDocumentStatus _documentStatus = new AVEDocumentStatus(this);
    private MenuBarDescription _menuBar;
    private AVEGallery _gallery;
    private List<StatSettings> _statsSettings = new ArrayList<StatSettings>();
    private Constants.AVEDocumentType _documentType;
    private AVEDocumentDescription _documentDescription;
    private String _tocPath;
    private TocContent _tocContent;
    private String _summaryArticleId;

    /**
     * Both navigation modes default to scroll; swipe and saving the last page read are on by
     * default.
     */
    private NavigationModeType _articleNavigation = NavigationModeType.SCROLL;
    private NavigationModeType _pageNavigation = NavigationModeType.SCROLL;
    private boolean _isRightToLeftMode;
    private boolean _isSingleSnapMode;
    private boolean _isLastPageReadSaved = true;
    private boolean _hasFadeTransitionEnable;
    private boolean _isSwipeEnabled = true;

    public AVEDocument() {
    }

    /**
     * @param documentPath the document folder
     */
    public AVEDocument(String documentPath) {
        _documentPath = documentPath;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Files
    // /////////////////////////////////////////////////////////////////////////

    /** The document folder. */
    public String getDocumentPath() {
        return _documentPath;
    }

    public void setDocumentPath(String documentPath) {
        _documentPath = documentPath;
    }

    /**
     * Path (or URL) to open for a file source: its absolute path when known, else its relative
     * path under the document folder (URLs and streams as given).
     */
    public String getPathForFileSource(FileSource fileSource) {
        // Null for a null source, and for a missing relative path.
        if (fileSource == null) {
            return null;
        }
        if (fileSource.getAbsoluteFilePath() != null) {
            return fileSource.getAbsoluteFilePath();
        }
        String relative = fileSource.getRelativePath();
        // URLs and streams are returned as given, never joined to the folder.
        if (relative == null || fileSource.getType() == Constants.FileSourceType.URL || fileSource.getType() == Constants.FileSourceType.Flux) {
            return relative;
        }
        // For example, folder "/data/doc" and relative path "img/a.png" give
        // "/data/doc/img/a.png".
        return _documentPath + File.separator + relative;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Structure
    // /////////////////////////////////////////////////////////////////////////

    public void add(Article article) {
        _articles.add(article);
    }

    public List<Article> getArticles() {
        return _articles;
    }

    /** The article at the index, or null when out of range. */
    public Article getArticle(int index) {
        // Out-of-range indexes return null instead of throwing.
        if (index < 0 || index >= _articles.size()) {
            return null;
        }
        return _articles.get(index);
    }

    /**
     * Number of printed pages: the sub-pages of every spread (a spread without sub-page counts as
     * one page).
     */
    public int getNbrTotalPages() {
        int total = 0;
        for (Article article : _articles) {
            // Only the first layout is counted, so the total does not depend on orientation. An
            // article without layouts adds nothing.
            if (article.getLayouts().isEmpty()) {
                continue;
            }
            for (Page page : article.getLayouts().get(0).getPages()) {
                // For example, a spread of two sub-pages followed by a single page gives 3.
                if (page instanceof Spread && !((Spread) page).getPages().isEmpty()) {
                    total += ((Spread) page).getPages().size();
                } else {
                    total++;
                }
            }
        }
        return total;
    }

    /** Id of the summary (table of contents) article. */
    public void setSummaryArticleId(String summaryArticleId) {
        _summaryArticleId = summaryArticleId;
    }

    /** Index of the summary article; the first article when none is known. */
    public int getIndexForSummaryArticle() {
        // An unknown id falls back to 0, as does a missing one. With no articles, 0 is not a valid
        // index.
        if (_summaryArticleId != null) {
            int index = getIndexForArticle(_summaryArticleId);
            if (index != -1) {
                return index;
            }
        }
        return 0;
    }

    /**
     * Index of the article with that id, or holding a page (or sub-page) with that page id or id;
     * -1 when none.
     */
    public int getIndexForArticle(String articleId) {
        if (articleId == null) {
            return -1;
        }
        // All article ids are checked first, so an article id wins over a page id found in an
        // earlier article.
        for (int i = 0; i < _articles.size(); i++) {
            if (articleId.equals(_articles.get(i).getId())) {
                return i;
            }
        }
        // Every layout is searched, not only the one for the current orientation.
        for (int i = 0; i < _articles.size(); i++) {
            for (Layout layout : _articles.get(i).getLayouts()) {
                for (Page page : layout.getPages()) {
                    if (matchesPageId(page, articleId)) {
                        return i;
                    }
                    if (page instanceof Spread) {
                        for (Page subPage : ((Spread) page).getPages()) {
                            if (matchesPageId(subPage, articleId)) {
                                return i;
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Index of the article holding the printed page of that index (the 0-based page index given
     * to pages by the PDF parser); -1 when none.
     */
    public int getIndexArticleFromPageIndexAVEPDF(int pageIndex) {
        // Page indexes are compared as decimal text, so page 3 matches the piece "3".
        String wanted = String.valueOf(pageIndex);
        for (int i = 0; i < _articles.size(); i++) {
            Article article = _articles.get(i);
            if (article.getLayouts().isEmpty()) {
                continue;
            }
            // Only the first layout of each article is searched.
            for (Page page : article.getLayouts().get(0).getPages()) {
                // The page's index string is split, and each piece is compared with the wanted
                // index.
                if (SpreadHelper.splitString(page.getPageIndex()).contains(wanted)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Page of the best layout whose page id (or id) is the given one. For a sub-page of a spread
     * the spread is returned, as it is the page the reader shows. Null when none.
     */
    public Page getPageWithPageId(Context context, String pageId) {
        if (pageId == null) {
            return null;
        }
        // This may register the default layout description as a side effect.
        LayoutDescription best = getBestLayout(context);
        for (Article article : _articles) {
            Layout layout = article.getLayout(best);
            // Articles without the best layout are skipped.
            if (layout == null) {
                continue;
            }
            for (Page page : layout.getPages()) {
                if (matchesPageId(page, pageId)) {
                    return page;
                }
                if (page instanceof Spread) {
                    for (Page subPage : ((Spread) page).getPages()) {
                        if (matchesPageId(subPage, pageId)) {
                            return page;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static boolean matchesPageId(Page page, String pageId) {
        // The index is tested before the id; pageId must not be null.
        return pageId.equals(page.getIndex()) || pageId.equals(page.getId());
    }

    // /////////////////////////////////////////////////////////////////////////
    // Layouts
    // /////////////////////////////////////////////////////////////////////////

    /**
     * A new layout on the default layout description (size unset, any orientation), registered
     * once in getLayoutDesc().
     */
    public synchronized Layout createDefaultLayout() {
        // Synchronized so concurrent callers register a single default description.
        LayoutDescription description = _layoutDesc.get(DEFAULT_LAYOUT_ID);
        if (description == null) {
            description = new LayoutDescription(DEFAULT_LAYOUT_ID);
            _layoutDesc.put(DEFAULT_LAYOUT_ID, description);
        }
        // Each call returns a new Layout on that shared description.
        return new Layout(description);
    }

    public Hashtable<String, LayoutDescription> getLayoutDesc() {
        return _layoutDesc;
    }

    /** Layout for the screen orientation of the context (the default one when none exists). */
    public LayoutDescription getBestLayout(Context context) {
        LayoutDescription best = LayoutDescription.getBestLayout(context, _layoutDesc.values());
        if (best == null) {
            // Once registered, the map is no longer empty, so the orientation checks below test
            // this description instead of returning true.
            best = createDefaultLayout().getLayoutDescription();
        }
        return best;
    }

    /** True when a layout fits the landscape orientation (or there is no layout at all). */
    public boolean isAvailableHLayout() {
        // No layout at all means no orientation constraint.
        if (_layoutDesc.isEmpty()) {
            return true;
        }
        for (LayoutDescription description : _layoutDesc.values()) {
            if (description.isLandscapeAvailable()) {
                return true;
            }
        }
        return false;
    }

    /** True when a layout fits the portrait orientation (or there is no layout at all). */
    public boolean isAvailableVLayout() {
        if (_layoutDesc.isEmpty()) {
            return true;
        }
        for (LayoutDescription description : _layoutDesc.values()) {
            if (description.isPortraitAvailable()) {
                return true;
            }
        }
        return false;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Parts and ids
    // /////////////////////////////////////////////////////////////////////////

    /** Registers a page under the zave part holding its files (null: no part). */
    public void addPart(String resourceName, Page page) {
        // Null is stored as "", since the map key stands for "no part".
        String key = resourceName != null ? resourceName : "";
        List<Page> pages = _parts.get(key);
        if (pages == null) {
            pages = new ArrayList<Page>();
            _parts.put(key, pages);
        }
        // A page added twice stays listed once; the check is linear in the part's size.
        if (!pages.contains(page)) {
            pages.add(page);
        }
    }

    /** Pages by zave part name ("" for pages outside any part). */
    public Map<String, List<Page>> getParts() {
        return _parts;
    }

    /** A new id for descriptions the XML gave none. */
    public synchronized String createUniqueId() {
        // Pre-increment: ids run "__ave_le_1", "__ave_le_2", and so on within one document.
        _uniqueIdCounter++;
        return "__ave_le_" + _uniqueIdCounter;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Scenes, anchors, elements, medias
    // /////////////////////////////////////////////////////////////////////////

    /** Spread of each scene, by scene id. */
    public Map<String, Spread> getScenes() {
        return _scenes;
    }

    /** Rectangle of each scene relative to its spread (0..1), by scene id. */
    public Map<String, Constants.Rect> getSceneRect() {
        return _sceneRect;
    }

    /** Type code of each scene, by scene id. */
    public Map<String, String> getSceneType() {
        return _sceneType;
    }

    /** Scene id of each layout element, by element id. */
    public Map<String, String> getLayoutElementsByScenes() {
        return _layoutElementsByScenes;
    }

    public String getSceneIdOfLayoutElement(String layoutElementId) {
        // A null id returns null instead of being looked up.
        return layoutElementId != null ? _layoutElementsByScenes.get(layoutElementId) : null;
    }

    /** (article index, page index) of each layout element, by element id. */
    public Map<String, Point> getLayoutElementByPage() {
        return _layoutElementByPage;
    }

    public Map<String, Anchor> getAnchors() {
        return _anchors;
    }

    public Anchor getAnchor(String name) {
        return name != null ? _anchors.get(name) : null;
    }

    public Map<String, Media> getMedias() {
        return _medias;
    }

    /** The description with that id in any page of the document, or null. */
    public LayoutElementDescription findLayoutElementDescriptionByID(String id) {
        if (id == null) {
            return null;
        }
        // The first match in article, layout, then page order is returned, searching every layout.
        for (Article article : _articles) {
            for (Layout layout : article.getLayouts()) {
                for (Page page : layout.getPages()) {
                    LayoutElementDescription description = page.findLayoutElementDescriptionByID(id);
                    if (description != null) {
                        return description;
                    }
                }
            }
        }
        return null;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Settings and descriptions
    // /////////////////////////////////////////////////////////////////////////

    public ReaderSettings getReaderSettings() {
        return _readerSettings;
    }

    public ReflowSettings getReflowSettings() {
        return _readerSettings.getReflowSettings();
    }

    public MenuBarDescription getMenuBar() {
        return _menuBar;
    }

    public void setMenuBar(MenuBarDescription menuBar) {
        _menuBar = menuBar;
    }

    public AVEGallery getGallery() {
        return _gallery;
    }

    public void setGallery(AVEGallery gallery) {
        _gallery = gallery;
    }

    public List<StatSettings> getStatsSettings() {
        return _statsSettings;
    }

    public void setStatsSettings(List<StatSettings> statsSettings) {
        // Null becomes an empty list, so the getter never returns null.
        _statsSettings = statsSettings != null ? statsSettings : new ArrayList<StatSettings>();
    }

    public AVEDocumentStatus getDocumentStatus() {
        return _documentStatus;
    }

    public Constants.AVEDocumentType getDocumentType() {
        return _documentType;
    }

    /** Also given to the reader settings, which the pages read. */
    public void setDocumentType(Constants.AVEDocumentType documentType) {
        _documentType = documentType;
        // Stored in both places; the pages read it from the reader settings.
        _readerSettings.setDocumentType(documentType);
    }

    public AVEDocumentDescription getDocumentDescription() {
        return _documentDescription;
    }

    public void setDocumentDescription(AVEDocumentDescription documentDescription) {
        _documentDescription = documentDescription;
    }

    public String getTocPath() {
        return _tocPath;
    }

    public void setTocPath(String tocPath) {
        _tocPath = tocPath;
    }

    public TocContent getTocContent() {
        return _tocContent;
    }

    public void setTocContent(TocContent tocContent) {
        _tocContent = tocContent;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Navigation options
    // /////////////////////////////////////////////////////////////////////////

    public int getPagingMode() {
        // The paging mode is held only by the reader settings.
        return _readerSettings.getPagingMode();
    }

    public void setPagingMode(int pagingMode) {
        _readerSettings.setPagingMode(pagingMode);
    }

    public boolean isLastPageReadSaved() {
        return _isLastPageReadSaved;
    }

    public void setLastPageReadSaved(boolean isLastPageReadSaved) {
        _isLastPageReadSaved = isLastPageReadSaved;
    }

    public boolean hasFadeTransitionEnable() {
        return _hasFadeTransitionEnable;
    }

    public void setFadeTransitionEnable(boolean hasFadeTransitionEnable) {
        _hasFadeTransitionEnable = hasFadeTransitionEnable;
    }

    public boolean isSwipeEnabled() {
        return _isSwipeEnabled;
    }

    public void setSwipeEnabled(boolean isSwipeEnabled) {
        _isSwipeEnabled = isSwipeEnabled;
    }

    public boolean isRightToLeftMode() {
        return _isRightToLeftMode;
    }

    public void setRightToLeftMode(boolean isRightToLeftMode) {
        _isRightToLeftMode = isRightToLeftMode;
    }

    public NavigationModeType getArticleNavigation() {
        return _articleNavigation;
    }

    public void setArticleNavigation(NavigationModeType articleNavigation) {
        _articleNavigation = articleNavigation;
    }

    public NavigationModeType getPageNavigation() {
        return _pageNavigation;
    }

    public void setPageNavigation(NavigationModeType pageNavigation) {
        _pageNavigation = pageNavigation;
    }

    public boolean isSingleSnapMode() {
        return _isSingleSnapMode;
    }

    public void setSingleSnapMode(boolean isSingleSnapMode) {
        _isSingleSnapMode = isSingleSnapMode;
    }

    // Display options, kept in the reader settings.

    public void setCanZoom(boolean canZoom) {
        // These setters only forward to the reader settings, which the pages read.
        _readerSettings.setCanZoom(canZoom);
    }

    public void setZoomMax(float zoomMax) {
        _readerSettings.setZoomMax(zoomMax);
    }

    public void setPageDisplay(Constants.PageDisplay pageDisplay) {
        _readerSettings.setPageDisplay(pageDisplay);
    }

    public void setPageTransitionType(PageTransition.TransitionType transitionType) {
        _readerSettings.setTransitionType(transitionType);
    }

    public void setDisplayGlassPan(boolean displayGlassPan) {
        _readerSettings.setDisplayGlasspan(displayGlassPan);
    }

    public void setSubLayoutScrollBarsEnable(boolean enable) {
        _readerSettings.setSubLayoutScrollBarsEnable(enable);
    }

    public void setSubLayoutScrollBarsAlwaysVisible(boolean alwaysVisible) {
        _readerSettings.setSubLayoutScrollBarsAlwaysVisible(alwaysVisible);
    }
}
