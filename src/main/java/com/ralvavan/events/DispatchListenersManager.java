/*
 * Keeps one process-wide registry that maps each listener class to its registered instances, and
 * calls an event's dispatch once for each instance. The map is guarded by synchronizing on it.
 * perform copies the list under that lock and then dispatches outside it, so a listener may add or
 * remove listeners while it is being called; those changes take effect from the next perform.
 * releaseInstance clears every registration, and the next getInstance builds an empty manager.
 */
package com.ralvavan.events;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event bus: keeps, for each listener class, the instances registered for it, and calls an event's
 * dispatch once per instance. Dispatch runs synchronously on the caller's thread.
 */
public class DispatchListenersManager {

    /**
     * Created lazily by getInstance and dropped by releaseInstance; both are synchronized on the
     * class.
     */
    private static DispatchListenersManager _instance;

    /**
     * HashMap is not thread-safe, so every access to it here is inside synchronized (_listeners).
     */
    private final HashMap<Class<?>, CopyOnWriteArrayList<Object>> _listeners = new HashMap<Class<?>, CopyOnWriteArrayList<Object>>();

    private DispatchListenersManager() {
    }

    public static synchronized DispatchListenersManager getInstance() {
        if (_instance == null) {
            _instance = new DispatchListenersManager();
        }
        return _instance;
    }

    /**
     * Drops the instance and every registration it holds.
     */
    public static synchronized void releaseInstance() {
        if (_instance != null) {
            // Callers that still hold the old instance keep working on its now-empty map, which
            // the new instance does not share.
            synchronized (_instance._listeners) {
                _instance._listeners.clear();
            }
        }
        _instance = null;
    }

    /**
     * Registers a listener for a class; registering the same instance twice is ignored.
     */
    public <L> void addListener(Class<L> listenerClass, L listener) {
        // A null class or listener is silently ignored.
        if (listenerClass == null || listener == null) {
            return;
        }
        synchronized (_listeners) {
            CopyOnWriteArrayList<Object> list = _listeners.get(listenerClass);
            if (list == null) {
                list = new CopyOnWriteArrayList<Object>();
                _listeners.put(listenerClass, list);
            }
            // addIfAbsent compares with equals, so an instance equal to one already registered is
            // not added.
            list.addIfAbsent(listener);
        }
    }

    public <L> void removeListener(Class<L> listenerClass, L listener) {
        if (listenerClass == null || listener == null) {
            return;
        }
        synchronized (_listeners) {
            CopyOnWriteArrayList<Object> list = _listeners.get(listenerClass);
            if (list != null) {
                list.remove(listener);
                // Removing emptied lists keeps the map free of keys with no listeners.
                if (list.isEmpty()) {
                    _listeners.remove(listenerClass);
                }
            }
        }
    }

    public <L> void perform(DispatchEvent<L> event) {
        // Lookup uses the exact class given to the event's constructor; listeners registered under
        // another key, even a supertype, are not reached.
        Class<L> listenerClass = event.getListenerClass();
        for (Object listener : listenersOf(listenerClass)) {
            // An exception thrown by dispatch propagates and skips the remaining listeners.
            event.dispatch(listenerClass.cast(listener));
        }
    }

    public <L, A, B> void perform(DispatchEvent2<L, A, B> event, A a, B b) {
        Class<L> listenerClass = event.getListenerClass();
        for (Object listener : listenersOf(listenerClass)) {
            event.dispatch(listenerClass.cast(listener), a, b);
        }
    }

    public <L, A, B, C> void perform(DispatchEvent3<L, A, B, C> event, A a, B b, C c) {
        Class<L> listenerClass = event.getListenerClass();
        for (Object listener : listenersOf(listenerClass)) {
            event.dispatch(listenerClass.cast(listener), a, b, c);
        }
    }

    public <L, A, B, C, D> void perform(DispatchEvent4<L, A, B, C, D> event, A a, B b, C c, D d) {
        Class<L> listenerClass = event.getListenerClass();
        for (Object listener : listenersOf(listenerClass)) {
            event.dispatch(listenerClass.cast(listener), a, b, c, d);
        }
    }

    /**
     * Snapshot of the listeners of a class, so a listener may (un)register while being called.
     */
    private List<Object> listenersOf(Class<?> listenerClass) {
        synchronized (_listeners) {
            CopyOnWriteArrayList<Object> list = _listeners.get(listenerClass);
            // A fresh list is returned each time, empty when no listener is registered.
            return (list == null) ? new ArrayList<Object>() : new ArrayList<Object>(list);
        }
    }
}
