package com.facebook.react.common;

/** Stand-in for React Native's surface delegate factory (a devsupport type; nothing is called). */
public interface SurfaceDelegateFactory {
}
