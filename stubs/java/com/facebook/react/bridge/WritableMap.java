package com.facebook.react.bridge;

/** Stand-in for React Native's WritableMap: a map native code fills for JS. */
public interface WritableMap extends ReadableMap {
    void putString(String key, String value);

    void putBoolean(String key, boolean value);

    void putInt(String key, int value);

    /**
     * React Native's WritableMap also has putNull, putDouble, putArray and merge.
     */
    void putMap(String key, ReadableMap value);
}
