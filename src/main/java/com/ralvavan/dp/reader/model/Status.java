package com.ralvavan.dp.reader.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Observable load state of a model object. Events are sent through java.beans property change
 * support; the event source is the owner given to the constructor (this status by default).
 */
public class Status implements Serializable {

    /**
     * Explicit so that serialized statuses keep the same stream identifier.
     */
    private static final long serialVersionUID = 1L;

    public enum LoadState {
        None, Loading, Loaded
    }

    /**
     * STATE's text equals STATE_PROPERTY, so listeners registered by either name receive the same
     * events.
     */
    public enum Properties {
        STATE("state");

        private final String _text;

        private Properties(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    /** Property name of the state event, shared by every subclass. */
    public static final String STATE_PROPERTY = "state";

    protected PropertyChangeSupport _changeSupport;

    /**
     * A new status starts as None until setState is called.
     */
    private LoadState _state = LoadState.None;

    public Status() {
        _changeSupport = new PropertyChangeSupport(this);
    }

    /**
     * @param source the object reported as source of the events (e.g. the owning Page).
     */
    public Status(Object source) {
        // PropertyChangeSupport throws on a null source, so a null owner falls back to this
        // status.
        _changeSupport = new PropertyChangeSupport(source != null ? source : this);
    }

    public LoadState getState() {
        return _state;
    }

    public void setState(LoadState state) {
        LoadState old = _state;
        _state = state;
        // PropertyChangeSupport sends no event when old and new are equal and non-null, so setting
        // the same state twice notifies only once.
        _changeSupport.firePropertyChange(STATE_PROPERTY, old, state);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * Removes the listener whether it was registered for all properties or for named ones.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(listener);
        // Named registrations show up here wrapped in PropertyChangeListenerProxy, which the call
        // above does not remove. The array is a copy, so removing inside the loop does not disturb
        // the iteration.
        for (PropertyChangeListener l : _changeSupport.getPropertyChangeListeners()) {
            if (l instanceof java.beans.PropertyChangeListenerProxy
                    && ((java.beans.PropertyChangeListenerProxy) l).getListener() == listener) {
                _changeSupport.removePropertyChangeListener(((java.beans.PropertyChangeListenerProxy) l).getPropertyName(), listener);
            }
        }
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        _changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        _changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
