package com.ralvavan.dp.reader.model;

/**
 * Status of something whose resources may still be downloading (document, page): whether they
 * are available and the download progress.
 */
public class ResourcesStatus extends Status {

    private static final long serialVersionUID = 1L;

    /**
     * Event property names, also used by PageStatus.Properties.
     */
    public static final String RESOURCES_AVAILABLE_PROPERTY = "resourcesAvailable";
    public static final String RESOURCES_PROGRESS_PROPERTY = "resourcesProgress";

    /** Resources are available unless a progressive download says otherwise. */
    private boolean _isResourcesAvailable = true;
    private int _resourcesProgress;

    /**
     * @param source the object reported as source of the events (null: this status).
     * @param resourcesProgress the progress before any download reports one.
     */
    public ResourcesStatus(Object source, int resourcesProgress) {
        super(source);
        // Set directly, so no event is fired for the initial value.
        _resourcesProgress = resourcesProgress;
    }

    public boolean isResourcesAvailable() {
        return _isResourcesAvailable;
    }

    /** Fires RESOURCES_AVAILABLE_PROPERTY with Boolean values. */
    public void setResourcesAvailable(boolean isResourcesAvailable) {
        boolean old = _isResourcesAvailable;
        _isResourcesAvailable = isResourcesAvailable;
        firePropertyChange(RESOURCES_AVAILABLE_PROPERTY, Boolean.valueOf(old), Boolean.valueOf(isResourcesAvailable));
    }

    /** Download progress of the resources, 0..100. */
    public int getResourcesProgress() {
        return _resourcesProgress;
    }

    /** Fires RESOURCES_PROGRESS_PROPERTY with Integer values. */
    public void setResourcesProgress(int resourcesProgress) {
        int old = _resourcesProgress;
        // No range check: values outside 0..100 are stored and fired as given.
        _resourcesProgress = resourcesProgress;
        firePropertyChange(RESOURCES_PROGRESS_PROPERTY, Integer.valueOf(old), Integer.valueOf(resourcesProgress));
    }
}
