package com.ralvavan.events;

/**
 * Event with four arguments dispatched by {@link DispatchListenersManager}.
 *
 * @param <L> listener type
 */
public abstract class DispatchEvent4<L, A, B, C, D> {

    protected final Class<L> _listenerClass;

    public DispatchEvent4(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    /**
     * Every listener of one perform call gets the same a, b, c and d.
     */
    public abstract void dispatch(L listener, A a, B b, C c, D d);
}
