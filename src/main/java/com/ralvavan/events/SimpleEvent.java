package com.ralvavan.events;

/**
 * Callback of an event without value.
 */
public interface SimpleEvent {

    /**
     * @param sender the object that raised the event
     */
    void performed(Object sender);
}
