package com.facebook.react.bridge;

import java.util.Map;

/** Stand-in for React Native's ReactContextBaseJavaModule: a native module with its context. */
public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext reactContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    /**
     * React Native's class also offers getCurrentActivity, which is absent here.
     */
    public final ReactApplicationContext getReactApplicationContext() {
        return reactContext;
    }

    /** The constants the module exports to JS; none by default. */
    public Map<String, Object> getConstants() {
        return null;
    }
}
