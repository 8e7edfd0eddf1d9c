package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Status;

/**
 * Element whose loading the parent container waits for (LayoutContainer.waitLELoadedSync): while
 * its content state is Loading it counts in the container's pending loads, and it reports the end
 * of the loading to the container (Loaded, None, cancel or destroy).
 */
public abstract class SyncLoadLayoutElement<T extends LayoutElementDescription> extends LayoutElement<T> {

    /**
     * Told when a synchronously awaited element has finished loading.
     */
    public interface LayoutElementSyncLoadListener {

        public void onLoadingEnd(SyncLoadLayoutElement<?> sender);
    }

    /** The container counting this element's pending load, null when none is pending. */
    private LayoutElementSyncLoadListener _syncLoadListener;

    public SyncLoadLayoutElement(Context context) {
        super(context);
    }

    @Override
    public void setLoadContentState(Status.LoadState state) {
        // On Loading, the container counts the load before the state changes. On any other state,
        // the state changes first, so the container sees the final state when it is told.
        if (state == Status.LoadState.Loading) {
            beginSyncLoading();
            super.setLoadContentState(state);
        } else {
            super.setLoadContentState(state);
            endSyncLoading();
        }
    }

    @Override
    public void cancelLoading() {
        // Only releases the container's wait; the content state is left as it is.
        endSyncLoading();
    }

    private synchronized void beginSyncLoading() {
        // A second Loading while one is pending is not counted twice. Without a parent, nothing is
        // counted.
        if (_syncLoadListener == null && _layoutContainerParent != null) {
            _syncLoadListener = _layoutContainerParent;
            _layoutContainerParent.incrLoadedSync();
        }
    }

    private void endSyncLoading() {
        LayoutElementSyncLoadListener listener;
        // Taking and clearing the listener under the lock gives at most one onLoadingEnd per
        // counted load. The call itself is made outside the lock.
        synchronized (this) {
            listener = _syncLoadListener;
            _syncLoadListener = null;
        }
        if (listener != null) {
            listener.onLoadingEnd(this);
        }
    }
}
