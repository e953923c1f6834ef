package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/**
 * Stand-in for React Native's DefaultReactActivityDelegate: the delegate for the main component,
 * with or without Fabric (nothing renders differently here).
 */
public class DefaultReactActivityDelegate extends ReactActivityDelegate {
    public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
        // fabricEnabled is not kept, though React Native's delegate stores it.
        super(activity, mainComponentName);
    }
}
