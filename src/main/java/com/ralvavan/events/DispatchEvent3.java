package com.ralvavan.events;

/**
 * Event with three arguments dispatched by {@link DispatchListenersManager}.
 *
 * @param <L> listener type
 */
public abstract class DispatchEvent3<L, A, B, C> {

    protected final Class<L> _listenerClass;

    public DispatchEvent3(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    /**
     * Every listener of one perform call gets the same a, b and c.
     */
    public abstract void dispatch(L listener, A a, B b, C c);
}
