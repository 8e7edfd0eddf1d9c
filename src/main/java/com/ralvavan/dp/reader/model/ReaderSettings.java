/*
 * Holds the display and navigation settings of a reader and tells registered listeners when most
 * of them change. Each notifying setter saves the old value, stores the new one and fires a
 * java.beans property change named after an entry of Properties, so a listener can watch one
 * setting or all of them. Some settings, such as the scroll bars, glass pan, reflow settings and
 * preview resolution, are plain fields that fire nothing. Paging mode and fit-in-best-layout are
 * worked out from the document type when they are read.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Point;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class ReaderSettings {

    /**
     * This is the event source for every notifying setter, and its listeners are managed only
     * through the add and remove methods below.
     */
    private PropertyChangeSupport _changeSupport = new PropertyChangeSupport(this);

    private boolean _canZoom = true;
    private float _zoomMax = 5;

    private Constants.PageDisplay _pageDisplay = Constants.PageDisplay.PageDisplayDefault;
    private boolean _isSnapActivated = true;
    private Constants.AVEDocumentType _documentType;
    /**
     * -1 marks the mode as not chosen yet, and getPagingMode replaces it on the first read.
     */
    private int _pagingMode = -1;
    private com.ralvavan.dp.reader.model.PageTransition.TransitionType _transitionType = com.ralvavan.dp.reader.model.PageTransition.TransitionType.SCROLL;
    private boolean _isGuidedNavigationActivated = true;
    private boolean _isReadInversed;
    private boolean _isRMDetectorActivated = true;
    private boolean _isSubLayoutScrollBarsEnable = false;
    private boolean _isSubLayoutScrollBarsAlwaysVisible = false;
    private boolean _isFitInBestLayout = true;

    private ReflowSettings _reflowSettings = new ReflowSettings();

    private boolean _hasGlassPan = true;
    private int _glassPanTimeOut = 2000;

    /**
     * Null until setPreviewsResolution is called.
     */
    private Point _previewsResolution = null;

    /**
     * Each constant's text is the property name used in fired events and in named listener
     * registration, so these texts must stay distinct.
     */
    public enum Properties {

        ZOOMMAX("zoomMax"),
        CANZOOM("canZoom"),
        PAGEDISPLAY("pageDisplay"),
        SNAPACTIVATED("snapActivated"),
        DOCUMENTTYPE("documentType"),
        PAGINGMODE("pagingMode"),
        TRANSITIONTYPE("transitionType"),
        GUIDEDNAVIGATIONACTIVATED("guidedNavigationActivated"),
        READINVERSED("readInverse"),
        RMDETECTORACTIVATED("rmDetectorActivated");

        private final String _text;

        private Properties(String text) {
            this._text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    public ReaderSettings() {
        super();
    }

    public synchronized void setCanZoom(boolean canZoom) {
        // PropertyChangeSupport fires nothing when the old and new values are equal, so setting a
        // value equal to the current one notifies no one.
        boolean oldValeur = _canZoom;
        _canZoom = canZoom;
        _changeSupport.firePropertyChange(Properties.CANZOOM.toString(), oldValeur, _canZoom);
    }

    public boolean canZoom() {
        return _canZoom;
    }

    public synchronized void setZoomMax(float zoomMax) {
        float oldValeur = _zoomMax;
        _zoomMax = zoomMax;
        _changeSupport.firePropertyChange(Properties.ZOOMMAX.toString(), oldValeur, _zoomMax);
    }

    public synchronized float getZoomMax() {
        return _zoomMax;
    }

    public synchronized void setSnapActivated(boolean snapActivated) {
        boolean oldValeur = _isSnapActivated;
        _isSnapActivated = snapActivated;
        _changeSupport.firePropertyChange(Properties.SNAPACTIVATED.toString(), oldValeur, _isSnapActivated);
    }

    public synchronized boolean isSnapActivated() {
        return _isSnapActivated;
    }

    public synchronized void setPagingMode(int pagingMode) {
        int oldValeur = _pagingMode;
        _pagingMode = pagingMode;
        _changeSupport.firePropertyChange(Properties.PAGINGMODE.toString(), oldValeur, _pagingMode);
    }

    public synchronized int getPagingMode() {
        // Resolves the -1 default from the document type: a magazine type gives 0, and any other
        // type, including null, gives 1. For example, with _pagingMode -1 and type
        // AVEDocumentTypeMag, res goes to 1 and then to 0, and 0 is stored. The result is written
        // back without firing an event, so a later setDocumentType no longer changes it.
        int res = _pagingMode;
        if (res == -1) {
            res = 1;
            // getDocumentType is also synchronized, but the lock is already held and Java locks
            // are reentrant, so this call does not block.
            if (getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag) {
                res = 0;
            }
        }
        _pagingMode = res;
        return _pagingMode;
    }

    public synchronized void setDocumentType(Constants.AVEDocumentType documentType) {
        Constants.AVEDocumentType oldValeur = _documentType;
        _documentType = documentType;
        _changeSupport.firePropertyChange(Properties.DOCUMENTTYPE.toString(), oldValeur, _documentType);
    }

    public synchronized Constants.AVEDocumentType getDocumentType() {
        return _documentType;
    }

    public synchronized void setPageDisplay(Constants.PageDisplay pageDisplay) {
        Constants.PageDisplay oldValeur = _pageDisplay;
        _pageDisplay = pageDisplay;
        _changeSupport.firePropertyChange(Properties.PAGEDISPLAY.toString(), oldValeur, _pageDisplay);
    }

    public synchronized Constants.PageDisplay getPageDisplay() {
        return _pageDisplay;
    }

    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
        // Skips a listener that is already registered, compared by identity, so adding it twice
        // does not make it receive each event twice.
        PropertyChangeListener[] listeners = _changeSupport.getPropertyChangeListeners();
        for (PropertyChangeListener l : listeners) {
            if (l == listener)
                return;
        }
        _changeSupport.addPropertyChangeListener(listener);
    }

    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(listener);
    }

    public synchronized void addPropertyChangeListener(Properties propertyName, PropertyChangeListener listener) {
        // Checks only the listeners registered for this one property, so the same listener may
        // also be registered for all properties and then get the event through both registrations.
        PropertyChangeListener[] listeners = _changeSupport.getPropertyChangeListeners(propertyName.toString());
        for (PropertyChangeListener l : listeners) {
            if (l == listener)
                return;
        }
        _changeSupport.addPropertyChangeListener(propertyName.toString(), listener);
    }

    public synchronized void removePropertyChangeListener(Properties propertyName, PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(propertyName.toString(), listener);
    }

    public com.ralvavan.dp.reader.model.PageTransition.TransitionType getTransitionType() {
        return _transitionType;
    }

    public void setTransitionType(com.ralvavan.dp.reader.model.PageTransition.TransitionType transitionType) {
        com.ralvavan.dp.reader.model.PageTransition.TransitionType oldValeur = _transitionType;
        _transitionType = transitionType;
        _changeSupport.firePropertyChange(Properties.TRANSITIONTYPE.toString(), oldValeur, _transitionType);
    }

    public boolean isGuidedNavigationActivated() {
        return _isGuidedNavigationActivated;
    }

    public void setGuidedNavigationActivated(boolean isGuidedNavigationDetectorActivated) {
        boolean oldValeur = _isGuidedNavigationActivated;
        _isGuidedNavigationActivated = isGuidedNavigationDetectorActivated;
        _changeSupport.firePropertyChange(Properties.GUIDEDNAVIGATIONACTIVATED.toString(), oldValeur, _isGuidedNavigationActivated);
    }

    public boolean isReadInversed() {
        return _isReadInversed;
    }

    public void setReadInversed(boolean isReadInversed) {
        boolean oldValeur = _isReadInversed;
        _isReadInversed = isReadInversed;
        _changeSupport.firePropertyChange(Properties.READINVERSED.toString(), oldValeur, _isReadInversed);
    }

    public boolean isRMDetectorActivated() {
        return _isRMDetectorActivated;
    }

    public void setRMDetectorActivated(boolean isRMDetectorActivated) {
        boolean oldValeur = _isRMDetectorActivated;
        _isRMDetectorActivated = isRMDetectorActivated;
        _changeSupport.firePropertyChange(Properties.RMDETECTORACTIVATED.toString(), oldValeur, _isRMDetectorActivated);
    }

    public boolean isSubLayoutScrollBarsEnable() {
        return _isSubLayoutScrollBarsEnable;
    }

    public void setSubLayoutScrollBarsEnable(boolean isSublayoutScrollBarsEnable) {
        // Stores the flag without firing an event, so anything that depends on it must read it
        // again to see a change.
        _isSubLayoutScrollBarsEnable = isSublayoutScrollBarsEnable;
    }

    public boolean isSubLayoutScrollBarsAlwaysVisible() {
        return _isSubLayoutScrollBarsAlwaysVisible;
    }

    public void setSubLayoutScrollBarsAlwaysVisible(boolean isSublayoutScrollBarsAlwaysVisible) {
        _isSubLayoutScrollBarsAlwaysVisible = isSublayoutScrollBarsAlwaysVisible;
    }

    public ReflowSettings getReflowSettings() {
        // Returns the held object itself, so changes made to it are seen by everything that reads
        // this settings object, and those changes fire no event here.
        return _reflowSettings;
    }

    public void setReflowSettings(ReflowSettings reflowSettings) {
        _reflowSettings = reflowSettings;
    }

    /**
     * Set whether or not to display the glasspan in medias
     */
    public void setDisplayGlasspan (boolean display){
        // This is a plain field like the scroll bar flags, and no listener is told of the change.
        _hasGlassPan = display;
    }

    /**
     * @return whether or not to display the glasspan in medias
     */
    public boolean displayGlassPan(){
        return _hasGlassPan;
    }

    /**
     * Returns the time to display the glasspan
     */
    public int getGlassPanTimeOut(){
        // Defaults to 2000 when never set.
        return _glassPanTimeOut;
    }

    /**
     * Set the time to display the glasspan
     */
    public void setGlassPanTimeOut(int timeout){
        _glassPanTimeOut = timeout;
    }

    public boolean isFitInBestLayout() {
        // PDF documents always answer false whatever the stored flag says; for any other or unset
        // document type the stored flag alone decides, so a true flag with a null type gives true.
        return _isFitInBestLayout && _documentType != Constants.AVEDocumentType.AVEDocumentTypePdf;
    }

    public void setFitInBestLayout(boolean isFitInBestLayout) {
        _isFitInBestLayout = isFitInBestLayout;
    }

    public Point getPreviewsResolution() {
        return _previewsResolution;
    }

    public void setPreviewsResolution(Point previewsResolution) {
        // Passing null restores the unset state the field starts in.
        _previewsResolution = previewsResolution;
    }
}
