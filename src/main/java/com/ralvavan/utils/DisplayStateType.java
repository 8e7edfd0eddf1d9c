package com.ralvavan.utils;

/**
 * Display state of a bar that animates in when added and out before being removed.
 */
public enum DisplayStateType {
    /**
     * Constants follow the cycle ADDING, ADDED, REMOVING, REMOVED.
     */
    ADDING, ADDED, REMOVING, REMOVED
}
