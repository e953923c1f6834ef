package com.facebook.react.bridge;

/** Stand-in for React Native's JavaScriptExecutorFactory (a type only; no JS engine runs here). */
public interface JavaScriptExecutorFactory {
}
