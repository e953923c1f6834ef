package com.facebook.react;

import android.util.Log;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for React Native's ReactHost: keeps the packages and the JS bundle file it was built
 * with (null: the bundle built into the app) and creates the packages' native modules for a
 * ReactApplicationContext, as the host does. No JS engine runs here, so reload only reports.
 */
public class ReactHost {
    private final List<ReactPackage> packages;
    private volatile String jsBundleFilePath;

    public ReactHost(List<ReactPackage> packages, String jsBundleFilePath) {
        this.packages = packages;
        this.jsBundleFilePath = jsBundleFilePath;
    }

    public List<ReactPackage> getPackages() {
        return packages;
    }

    public String getJsBundleFilePath() {
        return jsBundleFilePath;
    }

    /** The bundle the next reload runs (a hot-update module points the host at its bundle). */
    public void setJsBundleFilePath(String jsBundleFilePath) {
        this.jsBundleFilePath = jsBundleFilePath;
    }

    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : packages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        return modules;
    }

    /**
     * Returns nothing, unlike React Native's reload, which returns a task that finishes with the
     * reload.
     */
    public void reload(String reason) {
        Log.i("ReactHost", "reload (" + reason + "), bundle=" + jsBundleFilePath);
    }
}
