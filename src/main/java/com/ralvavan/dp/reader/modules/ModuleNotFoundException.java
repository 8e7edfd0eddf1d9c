package com.ralvavan.dp.reader.modules;

/**
 * Thrown (or logged) when an optional module is missing.
 */
public class ModuleNotFoundException extends Exception {

    /**
     * A fixed value keeps serialized instances compatible when the class changes.
     */
    private static final long serialVersionUID = 1L;

    public ModuleNotFoundException(String message) {
        super(message);
    }
}
