package com.ralvavan.events;

/**
 * Event without argument dispatched by {@link DispatchListenersManager} to every listener
 * registered for the class given to the constructor.
 *
 * @param <L> listener type
 */
public abstract class DispatchEvent<L> {

    /**
     * Key under which DispatchListenersManager finds the listeners, and the class each listener is
     * cast to before dispatch.
     */
    protected final Class<L> _listenerClass;

    public DispatchEvent(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    /**
     * Called once per registered listener.
     */
    public abstract void dispatch(L listener);
}
