package com.facebook.react.common.build;

/**
 * Stand-in for React Native's build config: this build's flags, a debug build, not an internal one
 * (debug builds check the native modules' constants).
 */
public final class ReactBuildConfig {
    public static final boolean DEBUG = true;
    public static final boolean IS_INTERNAL_BUILD = false;

    private ReactBuildConfig() {
    }
}
