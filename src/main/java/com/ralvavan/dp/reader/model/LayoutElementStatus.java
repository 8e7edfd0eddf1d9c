/*
 * Adds an element's memory size to the load state kept by Status. Page listens to STATE and MEMORY
 * on each element status it adds and sums them into its own page status.
 */
package com.ralvavan.dp.reader.model;

/**
 * Load state and memory footprint of a layout element description.
 */
public class LayoutElementStatus extends Status {

    private static final long serialVersionUID = 1L;

    public enum Properties {
        /**
         * STATE reuses Status.STATE_PROPERTY, so both enums name the same property.
         */
        STATE(Status.STATE_PROPERTY), MEMORY("memory");

        private final String _text;

        private Properties(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    private long _memorySize;

    public LayoutElementStatus() {
        super();
    }

    public LayoutElementStatus(Object source) {
        super(source);
    }

    public long getMemorySize() {
        return _memorySize;
    }

    /** Fires MEMORY with Long values. */
    public void setMemorySize(long memorySize) {
        // The old value is kept so the event carries both values; Page's memory listener ignores
        // them and re-sums every element's size.
        long old = _memorySize;
        _memorySize = memorySize;
        firePropertyChange(Properties.MEMORY.toString(), Long.valueOf(old), Long.valueOf(memorySize));
    }
}
