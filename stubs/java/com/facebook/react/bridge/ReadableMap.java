package com.facebook.react.bridge;

import java.util.HashMap;

/** Stand-in for React Native's ReadableMap: a map passed between JS and native code. */
public interface ReadableMap {
    boolean hasKey(String name);

    /**
     * React Native's ReadableMap also has typed getters such as getInt and getBoolean.
     */
    String getString(String name);

    HashMap<String, Object> toHashMap();
}
