/*
 * Thin wrapper over one private SharedPreferences file named TTPLocalStorage, read and written by
 * key. Each getter returns the caller's default when the key is absent, except getString, which
 * returns null. Each setter writes through apply, which updates the in-memory values at once and
 * saves to disk in the background. Reading a key with a getter of another type than the one it was
 * stored with throws ClassCastException.
 */
package com.caltavia.ttplugins.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences, where the plugins keep what lasts across starts.
 */
public class TTPLocalStorage {

    private static final String PREFERENCES_NAME = "TTPLocalStorage";
    private final SharedPreferences mPreferences;

    public TTPLocalStorage(Activity activity) {
        mPreferences = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        // Returns null when the key was never set; TTPUtils.getTTClientId relies on this to know
        // that an id must still be made.
        return mPreferences.getString(key, null);
    }

    public void setString(String key, String value) {
        mPreferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defaultValue) {
        return mPreferences.getInt(key, defaultValue);
    }

    public void setInt(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }

    public float getFloat(String key, float defaultValue) {
        return mPreferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        mPreferences.edit().putFloat(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        mPreferences.edit().putBoolean(key, value).apply();
    }
}
