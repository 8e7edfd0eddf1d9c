package com.ralvavan.events;

/**
 * Event with two arguments dispatched by {@link DispatchListenersManager}.
 *
 * @param <L> listener type
 */
public abstract class DispatchEvent2<L, A, B> {

    protected final Class<L> _listenerClass;

    public DispatchEvent2(Class<L> listenerClass) {
        _listenerClass = listenerClass;
    }

    public Class<L> getListenerClass() {
        return _listenerClass;
    }

    /**
     * Every listener of one perform call gets the same a and b.
     */
    public abstract void dispatch(L listener, A a, B b);
}
