package com.facebook.react;

import android.content.Context;

/**
 * Stand-in for React Native's application entry point, which loads the native libraries; there
 * are none to load here.
 */
public final class ReactNativeApplicationEntryPoint {
    private ReactNativeApplicationEntryPoint() {
    }

    public static void loadReactNative(Context context) {
    }
}
