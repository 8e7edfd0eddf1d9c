/*
 * Keeps two player preferences in one process-wide instance, loaded from the app's private shared
 * preferences on the first getInstance. Getters and setters touch only the in-memory fields, so
 * changes are lost unless save() writes them back.
 */
package com.ralvavan.utils.players;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the comic player; setters change the values in memory, save() persists them.
 */
public class PlayerSettings {

    private static final String PREFS_NAME = "com.ralvavan.utils.players.PlayerSettings";
    private static final String KEY_DISPLAY_MASK = "displayMask";
    private static final String KEY_KEYPAD_ACTIVATED = "keypadActivated";

    private static PlayerSettings _instance;

    private SharedPreferences _preferences;
    private boolean _displayMask;
    private boolean _keypadActivated;

    private PlayerSettings(Context context) {
        // The application context is used, so the shared instance keeps no reference to the
        // caller's context.
        _preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing saved yet, the mask is shown and the keypad is off.
        _displayMask = _preferences.getBoolean(KEY_DISPLAY_MASK, true);
        _keypadActivated = _preferences.getBoolean(KEY_KEYPAD_ACTIVATED, false);
    }

    /**
     * The context is used only on the first call; later calls ignore it.
     */
    public static synchronized PlayerSettings getInstance(Context context) {
        if (_instance == null) {
            _instance = new PlayerSettings(context);
        }
        return _instance;
    }

    public boolean isDisplayMask() {
        return _displayMask;
    }

    public void setDisplayMask(boolean displayMask) {
        _displayMask = displayMask;
    }

    public boolean isKeypadActivated() {
        return _keypadActivated;
    }

    public void setKeypadActivated(boolean keypadActivated) {
        _keypadActivated = keypadActivated;
    }

    /**
     * commit writes both values at once and blocks the calling thread until they are stored.
     */
    public void save() {
        _preferences.edit()
                .putBoolean(KEY_DISPLAY_MASK, _displayMask)
                .putBoolean(KEY_KEYPAD_ACTIVATED, _keypadActivated)
                .commit();
    }
}
