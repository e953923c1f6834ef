package com.facebook.react.devsupport.interfaces;

/** Stand-in for React Native's paused-in-debugger overlay manager (a devsupport type; nothing is called). */
public interface PausedInDebuggerOverlayManager {
}
