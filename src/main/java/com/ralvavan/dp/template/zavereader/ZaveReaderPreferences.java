package com.ralvavan.dp.template.zavereader;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Preferences of the template: the hash (UBIH) of the issue last chosen for download.
 */
public class ZaveReaderPreferences {

    private static final String PREFERENCES_NAME = "com.ralvavan.dp.template.zavereader.ZaveReaderPreferences";
    private static final String KEY_HASH = "hash";

    private SharedPreferences _preferences;

    public ZaveReaderPreferences(Context context) {
        _preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored hash, "" when none was stored.
     */
    public String getHash() {
        String hash = _preferences.getString(KEY_HASH, "");
        // Callers always get a non-null value, even if null was stored.
        return hash != null ? hash : "";
    }

    /**
     * Store the hash, synchronously.
     */
    public void commitHash(String hash) {
        // commit() blocks until the value is written, unlike apply(). Its result is not read.
        _preferences.edit().putString(KEY_HASH, hash).commit();
    }
}
