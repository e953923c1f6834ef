/*
 * Gives React Native its native modules through createNativeModules, which builds a fresh
 * DordaRenModule on the passed context on each call and returns it as the only module.
 */
package com.dordaren;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Registers the DordaRen hot-update module with the React host. */
public final class DordaRenPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new DordaRenModule(reactContext));
    }
}
