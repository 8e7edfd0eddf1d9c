package com.ralvavan.events;

/**
 * Value carried by a {@link GenericEvent}.
 *
 * @param <T> type of the value
 */
public class EventArgs<T> {

    /**
     * Protected and not final, so subclasses may change the value after creation.
     */
    protected T _value1;

    public EventArgs(T value1) {
        _value1 = value1;
    }

    public T getValue1() {
        return _value1;
    }

    @Override
    public String toString() {
        return "[EventArgs value1:" + _value1 + "]";
    }
}
