package com.ralvavan.dp.reader.model;

/**
 * Observable state of a page: load state, memory of its elements, number of loaded elements,
 * availability of its downloadable resources and whether it is the page on screen. The events'
 * source is the owning Page.
 */
public class PageStatus extends ResourcesStatus {

    private static final long serialVersionUID = 1L;

    public enum Properties {
        /**
         * STATE, RESOURCESAVAILABLE and RESOURCESPROGRESS reuse the property names of the parent
         * statuses. One enum therefore names every event this status fires.
         */
        STATE(Status.STATE_PROPERTY), CURRENTPAGE("currentPage"), MEMORY("memory"), NBLELOADED("nbLELoaded"), RESOURCESAVAILABLE(RESOURCES_AVAILABLE_PROPERTY), RESOURCESPROGRESS(RESOURCES_PROGRESS_PROPERTY);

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

    public PageStatus(Page page) {
        // The page is the event source. Resources progress starts at 0 until a download reports
        // one.
        super(page, 0);
    }

    public boolean isCurrentPage() {
        return _isCurrentPage;
    }

    public void setCurrentPage(boolean isCurrentPage) {
        boolean old = _isCurrentPage;
        _isCurrentPage = isCurrentPage;
        // Fires CURRENTPAGE with boxed Boolean values.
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
}
