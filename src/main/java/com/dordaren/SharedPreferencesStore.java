/*
 * Backs the key-value store with one SharedPreferences instance that the caller passes in; loads
 * and saves go straight to it with no caching in between.
 */
package com.dordaren;

import android.content.SharedPreferences;

/** KeyValueStore on SharedPreferences; saving null removes the key. */
final class SharedPreferencesStore implements KeyValueStore {
    private final SharedPreferences prefs;

    SharedPreferencesStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public String load(String key) {
        // A missing key loads as null.
        return prefs.getString(key, null);
    }

    @Override
    public void save(String key, String value) {
        // Committed at once: a crash right after must still find what was saved.
        prefs.edit().putString(key, value).commit();
    }
}
