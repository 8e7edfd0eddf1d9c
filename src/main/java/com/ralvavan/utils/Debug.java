package com.ralvavan.utils;

/**
 * Global switch for the debug logs of the utils and reader classes.
 */
public class Debug {
    /**
     * Not final, so it can be switched at run time. It is off by default.
     */
    public static boolean LOGENABLED = false;
}
