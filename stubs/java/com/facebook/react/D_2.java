package com.facebook.react;

import android.content.Context;

/**
 * Stand-in for React Native's application entry point, which loads the native libraries; there
 * are none to load here.
 */
public final class D_2 {
    private D_2() {
    }

    public static void a(Context context) {
    }
}
