package com.facebook.react.bridge;

import java.util.ArrayList;

/** Stand-in for React Native's WritableNativeArray, backed by an ArrayList. */
public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }
}
