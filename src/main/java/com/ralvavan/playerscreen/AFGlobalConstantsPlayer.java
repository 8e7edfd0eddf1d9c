package com.ralvavan.playerscreen;

/**
 * Values of the comic being played, set by PlayerScreenActivity and read where page images are
 * loaded.
 */
public class AFGlobalConstantsPlayer {
    /**
     * Static and not final, so there is one value for the whole process. It stays null until set.
     */
    public static String userID = null;
    public static boolean isDRMActivated = false;
}
