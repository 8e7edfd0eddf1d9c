package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;

import com.ralvavan.dp.reader.persistance.Persistor;

import java.util.HashMap;
import java.util.Map;

/**
 * State shared by the elements of a group (keys "hidden", "change_content_index"), kept in the
 * document's {@link Persistor} under one entry per group, so it outlives the pages and the
 * session (Persistor saves on release).
 */
public class LEPersistance {

    private static final String ENTRY_PREFIX = "LEGroup_";

    /**
     * Holds the context of the first getInstance call; later contexts are ignored until
     * releaseInstance.
     */
    private static LEPersistance _instance;

    private Context _context;

    private LEPersistance(Context context) {
        _context = context;
    }

    public static synchronized LEPersistance getInstance(Context context) {
        if (_instance == null) {
            _instance = new LEPersistance(context);
        }
        return _instance;
    }

    public static synchronized void releaseInstance() {
        _instance = null;
    }

    /**
     * Values are stored as text: 3 becomes "3", true becomes "true".
     */
    public void addGroupIDEntry(String groupId, String key, int value) {
        putValue(groupId, key, String.valueOf(value));
    }

    public void addGroupIDEntry(String groupId, String key, boolean value) {
        putValue(groupId, key, String.valueOf(value));
    }

    /**
     * @return the value stored for the key by the first of the groups that has one, else def.
     */
    public boolean getGroupIDEntry(Iterable<String> groupIds, String key, boolean def) {
        String value = findValue(groupIds, key);
        // Any stored text other than "true" (any case) reads as false, not as def.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    /**
     * Same as {@link #getGroupIDEntry(Iterable, String, boolean)} for integer values (content
     * indexes).
     */
    public int getGroupIDEntry(Iterable<String> groupIds, String key, int def) {
        String value = findValue(groupIds, key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // Text that is not an integer, e.g. "3.0", yields def.
            return def;
        }
    }

    private synchronized void putValue(String groupId, String key, String value) {
        // Writes with a null group or key are dropped silently.
        if (groupId == null || key == null) {
            return;
        }
        Persistor persistor = Persistor.getInstance(_context);
        // The group's whole entry is rewritten, with its other keys carried over into a new map.
        Map<String, String> entry = persistor.getEntry(ENTRY_PREFIX + groupId);
        Map<String, String> newEntry = new HashMap<String, String>();
        if (entry != null) {
            newEntry.putAll(entry);
        }
        newEntry.put(key, value);
        persistor.addEntry(ENTRY_PREFIX + groupId, newEntry);
    }

    private synchronized String findValue(Iterable<String> groupIds, String key) {
        if (groupIds == null || key == null) {
            return null;
        }
        Persistor persistor = Persistor.getInstance(_context);
        // The order of groupIds decides precedence: the first group holding the key wins.
        for (String groupId : groupIds) {
            if (groupId == null) {
                continue;
            }
            Map<String, String> entry = persistor.getEntry(ENTRY_PREFIX + groupId);
            if (entry != null && entry.get(key) != null) {
                // Gson may have read the value back as another type; compare as text.
                return String.valueOf(entry.get(key));
            }
        }
        return null;
    }
}
