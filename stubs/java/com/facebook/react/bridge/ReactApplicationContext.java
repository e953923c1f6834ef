package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** Stand-in for React Native's ReactApplicationContext: the context native modules are made with. */
public class ReactApplicationContext extends ContextWrapper {
    /**
     * This wraps the base directly; React Native's class goes through ReactContext.
     */
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
