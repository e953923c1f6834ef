package com.facebook.react.common;

/** Stand-in for React Native's release levels (feature flag sets). */
public enum ReleaseLevel {
    EXPERIMENTAL,
    CANARY,
    STABLE
}
