package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The account linked to this device, kept in the application's preferences.
 */
public class UserData {

    /**
     * A preferences file of its own: reset clears the whole file, so nothing else should be stored
     * in it.
     */
    private static final String PREFERENCES_NAME = "com.ralvavan.dp.connection.UserData";
    private static final String KEY_USER_MAIL = "userMail";
    private static final String KEY_PASSWORD = "password";

    private String _userMail;
    private String _password;

    /**
     * Load the saved account.
     */
    public UserData(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Null for a value never saved.
        _userMail = preferences.getString(KEY_USER_MAIL, null);
        _password = preferences.getString(KEY_PASSWORD, null);
    }

    private static SharedPreferences getPreferences(Context context) {
        // Through the application context, so any context opens the same file.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getUserMail() {
        return _userMail;
    }

    public void setUserMail(String userMail) {
        _userMail = userMail;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    /**
     * @return true if an account (mail and password) is set.
     */
    public boolean isLinked() {
        // Empty strings count as not linked, as do nulls.
        return _userMail != null && _userMail.length() > 0 && _password != null && _password.length() > 0;
    }

    /**
     * Save the current account.
     */
    public void save(Context context) {
        // Saving a null field removes its key, since putString with null acts as remove. commit
        // writes before returning; its result is not checked.
        getPreferences(context).edit()
                .putString(KEY_USER_MAIL, _userMail)
                .putString(KEY_PASSWORD, _password)
                .commit();
    }

    /**
     * Forget the account, in memory and in the preferences.
     */
    public void reset(Context context) {
        // Cleared in memory first, so isLinked is false even if the write fails.
        _userMail = null;
        _password = null;
        getPreferences(context).edit().clear().commit();
    }
}
