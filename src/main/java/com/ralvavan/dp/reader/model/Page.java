package com.ralvavan.dp.reader.model;

import android.content.Context;
import android.graphics.Color;

import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A page of an article: its files (content, preview, thumbnail), size, layout elements and reading
 * motions, plus its observable status. The status aggregates its elements' statuses: the number
 * of loaded elements (NBLELOADED) and their total memory (MEMORY).
 */
public class Page implements Serializable {

    private static final long serialVersionUID = 1L;

    // Identity
    private String _index;
    private String _pageIndex;
    private String _id;
    private String _name;
    private int _articleIndex;
    private int _indexInArticle;
    private int _indexInPDF;
    private String _statTag;

    // Files
    private String _fileName;
    private String _previewFilePath;
    private String _thumbnailFilePath;
    private boolean _hasPreview;
    private boolean _hasConcatPreview;
    private String _resourceName;
    private String _resourcesPath;

    // Layout
    private Constants.Size _size = new Constants.Size();
    private float _originalScale = 1f;
    private String _backgroundColorString;
    private int _backgroundColor = Color.WHITE;
    /** -1: none; 0 fill, 1 fill without scroll, 2 fit (overrides the document page display). */
    private int _pageContentMode = -1;
    /** 0: top left; 1..8 see LayoutContainer. */
    private int _alignmentPosition;
    /**
     * Transient: null after deserialization until set again.
     */
    private transient Layout _parentLayout;
    /**
     * Transient like the parent layout; after deserialization getBestLayout relies on the parent
     * layout, or returns null.
     */
    private transient Hashtable<String, LayoutDescription> _layoutDescriptions;

    // Content
    private final List<LayoutElementDescription> _layoutElements = new ArrayList<LayoutElementDescription>();
    private final List<LayoutElementDescription> _backgroundElements = new ArrayList<LayoutElementDescription>();
    private final List<LEMarkerDescription> _markers = new ArrayList<LEMarkerDescription>();
    private final List<ReadingMotion> _readingMotions = new ArrayList<ReadingMotion>();

    // State
    private final PageStatus _status = new PageStatus(this);
    /**
     * Transient: after deserialization getReaderSettings creates a new default instead of the
     * shared one.
     */
    private transient ReaderSettings _readerSettings;
    private PageTransition _transition = new PageTransition();

    public Page() {
    }

    // /////////////////////////////////////////////////////////////////////////
    // Identity
    // /////////////////////////////////////////////////////////////////////////

    /** The page id (pageId attribute), key of the page in the document. */
    public String getIndex() {
        return _index;
    }

    public void setIndex(String index) {
        _index = index;
    }

    /** Index of the page in the printed document (0-based, as a string) used for display. */
    public String getPageIndex() {
        return _pageIndex;
    }

    public void setPageIndex(String pageIndex) {
        _pageIndex = pageIndex;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        _id = id;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public int getArticleIndex() {
        return _articleIndex;
    }

    public void setArticleIndex(int articleIndex) {
        _articleIndex = articleIndex;
    }

    public int getIndexInArticle() {
        return _indexInArticle;
    }

    public void setIndexInArticle(int indexInArticle) {
        _indexInArticle = indexInArticle;
    }

    /** Index of the page in its PDF file. */
    public int getIndexInPDF() {
        return _indexInPDF;
    }

    public void setIndexInPDF(int indexInPDF) {
        _indexInPDF = indexInPDF;
    }

    public String getStatTag() {
        return _statTag;
    }

    public void setStatTag(String statTag) {
        _statTag = statTag;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Files
    // /////////////////////////////////////////////////////////////////////////

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    /** Preview image path(s); several paths are split by SpreadHelper.splitString. */
    public String getPreviewFilePath() {
        return _previewFilePath;
    }

    public void setPreviewFilePath(String previewFilePath) {
        _previewFilePath = previewFilePath;
    }

    /**
     * Thumbnail path(s); several paths are split by SpreadHelper.splitString. The attribute is
     * optional: without it, the page's preview or background stands in (see
     * SpreadHelper.getDefaultThumbnailFilePath).
     */
    public String getThumbnailFilePath() {
        // The fallback is computed on each call and never stored, so it follows later changes to
        // the preview or backgrounds.
        return _thumbnailFilePath != null ? _thumbnailFilePath : SpreadHelper.getDefaultThumbnailFilePath(this);
    }

    /** The thumbnail path(s) the document gave, or null. */
    protected String getOwnThumbnailFilePath() {
        return _thumbnailFilePath;
    }

    public void setThumbnailFilePath(String thumbnailFilePath) {
        _thumbnailFilePath = thumbnailFilePath;
    }

    /** True once background elements (PDF or image) were built for the page. */
    public boolean hasPreview() {
        return _hasPreview;
    }

    public void setHasPreview(boolean hasPreview) {
        _hasPreview = hasPreview;
    }

    /** True when the page has its own preview image(s), concatenated for display. */
    public boolean hasConcatPreview() {
        return _hasConcatPreview;
    }

    public void setHasConcatPreview(boolean hasConcatPreview) {
        _hasConcatPreview = hasConcatPreview;
    }

    /** Name of the zave part holding the page's files. */
    public String getResourceName() {
        return _resourceName;
    }

    public void setResourceName(String resourceName) {
        _resourceName = resourceName;
    }

    /** Folder of the page's files (ends with a separator). */
    public String getResourcesPath() {
        return _resourcesPath;
    }

    public void setResourcesPath(String resourcesPath) {
        _resourcesPath = resourcesPath;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Layout
    // /////////////////////////////////////////////////////////////////////////

    /** Size in document units; never null (0 x 0 when unset). */
    public Constants.Size getSize() {
        return _size;
    }

    public void setSize(Constants.Size size) {
        _size = size != null ? size : new Constants.Size();
    }

    /** Whether a size was given for this page. */
    protected boolean hasOwnSize() {
        // Zero or negative in either dimension counts as no size.
        return _size.width > 0 && _size.height > 0;
    }

    /** Page width divided by the display width when parsed. */
    public float getOriginalScale() {
        return _originalScale;
    }

    public void setOriginalScale(float originalScale) {
        _originalScale = originalScale;
    }

    /** Background colour as given ("#RRGGBBAA" or "#RRGGBB"); an unreadable one is ignored. */
    public void setBackgroundColor(String backgroundColor) {
        // The string is stored even when it cannot be parsed or is empty, so it can disagree with
        // getBackgroundColor.
        _backgroundColorString = backgroundColor;
        if (backgroundColor != null && backgroundColor.length() > 0) {
            try {
                // Color.parseColor reads eight digits as #AARRGGBB, hence the conversion from RGBA
                // first.
                _backgroundColor = Color.parseColor(Constants.RGBAtoARGB(backgroundColor));
            } catch (IllegalArgumentException e) {
                // keep the previous colour
            }
        }
    }

    public String getBackgroundColorString() {
        return _backgroundColorString;
    }

    /** Background colour as ARGB int (white by default). */
    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public int getPageContentMode() {
        return _pageContentMode;
    }

    public void setPageContentMode(int pageContentMode) {
        _pageContentMode = pageContentMode;
    }

    public int getAlignmentPosition() {
        return _alignmentPosition;
    }

    public void setAlignmentPosition(int alignmentPosition) {
        _alignmentPosition = alignmentPosition;
    }

    public Layout getParentLayout() {
        return _parentLayout;
    }

    public void setParentLayout(Layout parentLayout) {
        _parentLayout = parentLayout;
    }

    public void setLayoutDescriptions(Hashtable<String, LayoutDescription> layoutDescriptions) {
        _layoutDescriptions = layoutDescriptions;
    }

    /**
     * Best of the document's layouts for the screen orientation of the context; falls back to the
     * layout of the page's parent (null when neither is known).
     */
    public LayoutDescription getBestLayout(Context context) {
        // The document's layouts win over the parent layout; an empty table counts as none.
        if (_layoutDescriptions != null && !_layoutDescriptions.isEmpty()) {
            return LayoutDescription.getBestLayout(context, _layoutDescriptions.values());
        }
        return _parentLayout != null ? _parentLayout.getLayoutDescription() : null;
    }

    // /////////////////////////////////////////////////////////////////////////
    // Content
    // /////////////////////////////////////////////////////////////////////////

    /** Elements of the page in drawing order (backgrounds first). Add them with add(). */
    public List<LayoutElementDescription> getLayoutElements() {
        // Add through add() so the status listeners are attached; iterate under a lock on this
        // list when other threads may add.
        return _layoutElements;
    }

    /** Background elements (PDF pages or images), one per sub-page of a spread. */
    public List<LayoutElementDescription> getBackgroundElements() {
        return _backgroundElements;
    }

    public List<LEMarkerDescription> getMarkers() {
        return _markers;
    }

    public List<ReadingMotion> getReadingMotions() {
        return _readingMotions;
    }

    public void add(LayoutElementDescription layoutElement) {
        add(_layoutElements.size(), layoutElement);
    }

    /**
     * Location must be within 0..size or ArrayList throws, before any listener is attached.
     */
    public void add(int location, LayoutElementDescription layoutElement) {
        if (layoutElement == null) {
            return;
        }
        // Same lock as the lookup and the status listeners, which walk this list when an element's
        // status changes.
        synchronized (_layoutElements) {
            _layoutElements.add(location, layoutElement);
        }
        // Attached after the insert so the first recount already includes this element.
        layoutElement.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), _elementStateListener);
        layoutElement.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.MEMORY.toString(), _elementMemoryListener);
    }

    /** Registers an element (already added with add()) as background element. */
    public void addBackgroundElement(LayoutElementDescription layoutElement) {
        // Only registered here: no listeners and no duplicate check, so add() must be called as
        // well.
        if (layoutElement != null) {
            _backgroundElements.add(layoutElement);
        }
    }

    /** Registers a marker (already added with add()). */
    public void addMarker(LEMarkerDescription marker) {
        if (marker != null) {
            _markers.add(marker);
        }
    }

    public LayoutElementDescription findLayoutElementDescriptionByID(String id) {
        if (id == null) {
            return null;
        }
        synchronized (_layoutElements) {
            for (LayoutElementDescription description : _layoutElements) {
                if (id.equals(description.getID())) {
                    return description;
                }
            }
        }
        return null;
    }

    // Element status aggregation. Transient: listeners are not serialized with the statuses.
    private transient PropertyChangeListener _elementStateListener = new ElementStateListener();
    private transient PropertyChangeListener _elementMemoryListener = new ElementMemoryListener();

    private class ElementStateListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Recounts every element instead of adding or subtracting one per event, so repeated
            // or out-of-order events cannot make the count drift.
            int loaded = 0;
            synchronized (_layoutElements) {
                for (LayoutElementDescription description : _layoutElements) {
                    if (description.getStatus().getState() == Status.LoadState.Loaded) {
                        loaded++;
                    }
                }
            }
            // Published after the lock is released, so listeners of the page status run without
            // holding it.
            _status.setNbLELoaded(loaded);
        }
    }

    private class ElementMemoryListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent event) {
            // Example: elements reporting 2000 and 3000 give a page memory of 5000.
            long memory = 0;
            synchronized (_layoutElements) {
                for (LayoutElementDescription description : _layoutElements) {
                    memory += description.getStatus().getMemorySize();
                }
            }
            _status.setMemorySize(memory);
        }
    }

    /**
     * Deserialization runs no field initializers for this class, so the transient listeners are
     * null here; they are recreated and attached to every element again, as listeners are not
     * serialized with the statuses.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        in.defaultReadObject();
        _elementStateListener = new ElementStateListener();
        _elementMemoryListener = new ElementMemoryListener();
        for (LayoutElementDescription description : _layoutElements) {
            description.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), _elementStateListener);
            description.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.MEMORY.toString(), _elementMemoryListener);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // State
    // /////////////////////////////////////////////////////////////////////////

    /** Never null. */
    public PageStatus getStatus() {
        return _status;
    }

    /** Settings shared by the document's pages (a default instance when none was set). */
    public synchronized ReaderSettings getReaderSettings() {
        if (_readerSettings == null) {
            _readerSettings = new ReaderSettings();
        }
        return _readerSettings;
    }

    public synchronized void setReaderSettings(ReaderSettings readerSettings) {
        _readerSettings = readerSettings;
    }

    /** Never null. */
    public PageTransition getTransition() {
        return _transition;
    }

    public void setTransition(PageTransition transition) {
        // Null is replaced by a default transition so getTransition never returns null.
        _transition = transition != null ? transition : new PageTransition();
    }
}
