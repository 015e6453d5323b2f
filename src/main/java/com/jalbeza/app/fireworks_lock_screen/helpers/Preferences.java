/*
 * Reads and writes single settings by key in the app's default shared preferences. Each call looks
 * the preferences up again, so callers share nothing but the stored values. Each put commits one
 * edit with apply, which updates memory at once, so a later get sees the new value before it
 * reaches disk.
 */
package com.jalbeza.app.fireworks_lock_screen.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in its default shared preferences.
 */
public class Preferences {

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A null defValue is unboxed for getInt and throws NullPointerException; the same holds for
     * getBoolean and for null values passed to putInteger or putBoolean.
     */
    public static Integer getInteger(Context context, String key, Integer defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInteger(Context context, String key, Integer value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static Boolean getBoolean(Context context, String key, Boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }
}
