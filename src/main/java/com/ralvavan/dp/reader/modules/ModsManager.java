package com.ralvavan.dp.reader.modules;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells whether an optional module (a library project) is present in the application.
 */
public final class ModsManager {

    /** Module name → a class the module provides. */
    private static final Map<String, String> MODULE_CLASSES = new HashMap<String, String>();

    static {
        MODULE_CLASSES.put("bookmarkProject", "com.ralvavan.dp.bookmarks.BookmarkManager");
    }

    private ModsManager() {
    }

    /**
     * @return true when the module is known and its class can be loaded
     */
    public static boolean canLoadModule(String moduleName) {
        String className = MODULE_CLASSES.get(moduleName);
        if (className == null) {
            return false;
        }
        try {
            // Passing false loads the class without running its static initialisers, so checking
            // for a module executes none of its code.
            Class.forName(className, false, ModsManager.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (LinkageError e) {
            return false;
        }
    }
}
