package com.facebook.react.defaults;

import G2.d_2;

/** Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new-architecture settings. */
public final class DefaultNewArchitectureEntryPoint {
    public static boolean fabricEnabled = true;
    public static d_2 releaseLevel = d_2.STABLE;

    private DefaultNewArchitectureEntryPoint() {
    }
}
