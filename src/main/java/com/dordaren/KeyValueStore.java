/*
 * Stores and loads string values by string key.
 */
package com.dordaren;

public interface KeyValueStore {
    String load(String key);

    void save(String key, String value);
}
