package com.ralvavan.events;

/**
 * Callback of an event that carries a value.
 *
 * @param <T> type of the value carried by the event
 */
public interface GenericEvent<T> {

    /**
     * @param sender the object that raised the event
     * @param args   the value of the event
     */
    void performed(Object sender, EventArgs<T> args);
}
