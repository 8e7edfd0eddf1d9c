package com.ralvavan.dp.reader.model;

/**
 * Observable state of a page: load state, memory of its elements, number of loaded elements,
 * availability of its downloadable resources and whether it is the page on screen. The events'
 * source is the owning Page.
 */
public class PageStatus extends Status {

    private static final long serialVersionUID = 1L;

    public enum Properties {
        STATE(Status.STATE_PROPERTY), CURRENTPAGE("currentPage"), MEMORY("memory"), NBLELOADED("nbLELoaded"), RESOURCESAVAILABLE("resourcesAvailable"), RESOURCESPROGRESS("resourcesProgress");

        private final String _text;

        private Properties(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    private boolean _isCurrentPage;
    private long _memorySize;
    private int _nbLELoaded;
    /** Resources are available unless a progressive download says otherwise. */
    private boolean _isResourcesAvailable = true;
    private int _resourcesProgress;

    public PageStatus(Page page) {
        super(page);
    }

    public boolean isCurrentPage() {
        return _isCurrentPage;
    }

    public void setCurrentPage(boolean isCurrentPage) {
        boolean old = _isCurrentPage;
        _isCurrentPage = isCurrentPage;
        firePropertyChange(Properties.CURRENTPAGE.toString(), old, isCurrentPage);
    }

    public long getMemorySize() {
        return _memorySize;
    }

    /** Fires MEMORY with Long values. */
    public void setMemorySize(long memorySize) {
        long old = _memorySize;
        _memorySize = memorySize;
        firePropertyChange(Properties.MEMORY.toString(), Long.valueOf(old), Long.valueOf(memorySize));
    }

    public int getNbLELoaded() {
        return _nbLELoaded;
    }

    /** Fires NBLELOADED with Integer values. */
    public void setNbLELoaded(int nbLELoaded) {
        int old = _nbLELoaded;
        _nbLELoaded = nbLELoaded;
        firePropertyChange(Properties.NBLELOADED.toString(), Integer.valueOf(old), Integer.valueOf(nbLELoaded));
    }

    public boolean isResourcesAvailable() {
        return _isResourcesAvailable;
    }

    /** Fires RESOURCESAVAILABLE with Boolean values. */
    public void setResourcesAvailable(boolean isResourcesAvailable) {
        boolean old = _isResourcesAvailable;
        _isResourcesAvailable = isResourcesAvailable;
        firePropertyChange(Properties.RESOURCESAVAILABLE.toString(), Boolean.valueOf(old), Boolean.valueOf(isResourcesAvailable));
    }

    /** Download progress of the page's resources, 0..100. */
    public int getResourcesProgress() {
        return _resourcesProgress;
    }

    /** Fires RESOURCESPROGRESS with Integer values. */
    public void setResourcesProgress(int resourcesProgress) {
        int old = _resourcesProgress;
        _resourcesProgress = resourcesProgress;
        firePropertyChange(Properties.RESOURCESPROGRESS.toString(), Integer.valueOf(old), Integer.valueOf(resourcesProgress));
    }
}
