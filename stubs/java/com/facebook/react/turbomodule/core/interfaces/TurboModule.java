package com.facebook.react.turbomodule.core.interfaces;

/** Stand-in for React Native's TurboModule marker interface. */
public interface TurboModule {
}
