/*
 * Saves and restores the user's reader settings through the shared Persistor under one entry key,
 * each setting stored as text: booleans as "true"/"false" and the page display as its enum
 * ordinal. save writes all nine settings and then saves the file. restore leaves settings
 * untouched when the entry was never saved, and otherwise keeps the current value for any key that
 * is missing. getInstance keeps one instance and refreshes its context on each call.
 */
package com.ralvavan.dp.reader.persistance;

import android.content.Context;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.ReaderSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Reader settings the user can change, kept in the document's Persistor file.
 */
public class ReaderPDFPersistance {

    /**
     * Key of the single Persistor entry, whose value maps each setting name to its text.
     */
    private static final String ENTRY_SETTINGS = "com.ralvavan.dp.reader.persistance.ReaderPDFPersistance.settings";

    private static ReaderPDFPersistance _instance;

    private Context _context;

    private ReaderPDFPersistance(Context context) {
        _context = context;
    }

    public static synchronized ReaderPDFPersistance getInstance(Context context) {
        if (_instance == null) {
            _instance = new ReaderPDFPersistance(context);
        }
        // The context is replaced on every call, so Persistor lookups use the latest caller's
        // context.
        _instance._context = context;
        return _instance;
    }

    /**
     * Applies the saved values (if any) to the settings.
     */
    public void restore(ReaderSettings settings) {
        Persistor persistor = Persistor.getInstance(_context);
        // With no saved entry, every setting keeps its current value.
        if (persistor.getEntry(ENTRY_SETTINGS) == null) {
            return;
        }
        settings.setSnapActivated(getBoolean(persistor, "snap", settings.isSnapActivated()));
        // The page display is read as an ordinal, with the current ordinal as default, and mapped
        // back to the enum; reordering PageDisplay would change which value a saved setting
        // restores to.
        settings.setPageDisplay(Constants.PageDisplay.getPageDisplay(persistor.getEntry(ENTRY_SETTINGS, "pageDisplay",
                settings.getPageDisplay().ordinal())));
        settings.setGuidedNavigationActivated(getBoolean(persistor, "guidedNavigation", settings.isGuidedNavigationActivated()));
        settings.setReadInversed(getBoolean(persistor, "readInversed", settings.isReadInversed()));
        settings.setRMDetectorActivated(getBoolean(persistor, "rmDetector", settings.isRMDetectorActivated()));
        settings.setDisplayGlasspan(getBoolean(persistor, "glassPan", settings.displayGlassPan()));
        settings.setSubLayoutScrollBarsEnable(getBoolean(persistor, "subLayoutScrollBars", settings.isSubLayoutScrollBarsEnable()));
        settings.setSubLayoutScrollBarsAlwaysVisible(getBoolean(persistor, "subLayoutScrollBarsAlwaysVisible",
                settings.isSubLayoutScrollBarsAlwaysVisible()));
        settings.setFitInBestLayout(getBoolean(persistor, "fitInBestLayout", settings.isFitInBestLayout()));
    }

    /**
     * Persistor has no Boolean converter: booleans are stored and read back as text.
     */
    private static boolean getBoolean(Persistor persistor, String key, boolean def) {
        // The current value is the default, as text; for example, def false with the key absent
        // gives "false", which reads back as false. Any text other than "true" (case ignored)
        // reads as false.
        return Boolean.parseBoolean(persistor.getEntry(ENTRY_SETTINGS, key, String.valueOf(def)));
    }

    public void save(ReaderSettings settings) {
        Map<String, String> entry = new HashMap<String, String>();
        entry.put("snap", String.valueOf(settings.isSnapActivated()));
        entry.put("pageDisplay", String.valueOf(settings.getPageDisplay().ordinal()));
        entry.put("guidedNavigation", String.valueOf(settings.isGuidedNavigationActivated()));
        entry.put("readInversed", String.valueOf(settings.isReadInversed()));
        entry.put("rmDetector", String.valueOf(settings.isRMDetectorActivated()));
        entry.put("glassPan", String.valueOf(settings.displayGlassPan()));
        entry.put("subLayoutScrollBars", String.valueOf(settings.isSubLayoutScrollBarsEnable()));
        entry.put("subLayoutScrollBarsAlwaysVisible", String.valueOf(settings.isSubLayoutScrollBarsAlwaysVisible()));
        entry.put("fitInBestLayout", String.valueOf(settings.isFitInBestLayout()));

        Persistor persistor = Persistor.getInstance(_context);
        // The same nine keys that restore reads are written every time, so each one is found on
        // restore.
        persistor.addEntry(ENTRY_SETTINGS, entry);
        persistor.save();
    }
}
