package com.facebook.react.bridge;

/** Stand-in for React Native's NativeModule: a module JS reaches by its name. */
public interface NativeModule {
    /**
     * Only getName is here; React Native's NativeModule also has initialize and invalidate.
     */
    String getName();
}
