package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

/** Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new-architecture settings. */
public final class DefaultNewArchitectureEntryPoint {
    /**
     * This starts true here, while React Native's starts false and only its load sets it.
     */
    public static boolean fabricEnabled = true;
    public static ReleaseLevel releaseLevel = ReleaseLevel.STABLE;

    private DefaultNewArchitectureEntryPoint() {
    }
}
