package com.ralvavan.tasks;

/**
 * Debug switch of the tasks framework and its users.
 */
public class Debug {

    /**
     * Enables the debug logs.
     */
    public static boolean LOGENABLED = false;
}
