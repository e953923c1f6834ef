package com.facebook.react.bridge;

import java.util.ArrayList;

/** Stand-in for React Native's WritableArray: an array native code fills for JS. */
public interface WritableArray {
    /**
     * React Native's WritableArray also pushes nulls, booleans, numbers, maps and arrays.
     */
    void pushString(String value);

    ArrayList<Object> toArrayList();
}
