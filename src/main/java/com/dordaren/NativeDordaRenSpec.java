/*
 * Declares the native side of the DordaRen React Native module. A concrete subclass supplies each
 * method and the exported constants, while this class fixes the module name and checks those
 * constants. Methods marked blocking synchronous return straight to JavaScript; the others answer
 * through a Promise or return nothing. getConstants wraps the subclass's map and, only in debug or
 * internal builds, rejects keys outside the declared set and any missing required key.
 */
package com.dordaren;

import com.facebook.react.common.build.ReactBuildConfig;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NativeDordaRenSpec extends ReactContextBaseJavaModule implements TurboModule {
    /**
     * Name under which JavaScript looks up the module; getName returns it.
     */
    public static final String NAME = "DordaRen";

    @ReactMethod
    public abstract void addListener(String eventName);

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract boolean clearCrashHistory();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getBaseURL();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getBundleId();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract String getCohort();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableArray getCrashHistory();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableMap getManifest();

    /**
     * Supplies the constants map that getConstants validates and returns.
     */
    protected abstract Map<String, Object> getTypedExportedConstants();

    @ReactMethod(isBlockingSynchronousMethod = true)
    public abstract WritableMap notifyAppReady();

    @ReactMethod
    public abstract void reload(Promise promise);

    @ReactMethod
    public abstract void reloadProcess(Promise promise);

    @ReactMethod
    public abstract void removeListeners(double count);

    @ReactMethod
    public abstract void resetChannel(Promise promise);

    @ReactMethod
    public abstract void setCohort(String cohort);

    @ReactMethod
    public abstract void updateBundle(ReadableMap params, Promise promise);

    public NativeDordaRenSpec(ReactApplicationContext reactApplicationContext) {
        super(reactApplicationContext);
    }

    @Override
    public final Map<String, Object> getConstants() {
        Map<String, Object> typedExportedConstants = getTypedExportedConstants();
        // Constant validation only runs in debug or internal builds
        if (!(ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD)) {
            return typedExportedConstants;
        }
        // Example: keys CHANNEL, DEFAULT_CHANNEL and EXTRA fail the first check, which names
        // EXTRA; keys CHANNEL and DEFAULT_CHANNEL alone pass it but fail the second check, which
        // names MIN_BUNDLE_ID.
        Set requiredConstants = new HashSet(Arrays.asList("CHANNEL", "DEFAULT_CHANNEL", "MIN_BUNDLE_ID"));
        Set optionalConstants = new HashSet(Arrays.asList("APP_VERSION", "FINGERPRINT_HASH"));
        // Copies the key set, so removing the declared names leaves only undeclared keys without
        // changing the subclass's map.
        Set undeclaredConstants = new HashSet(typedExportedConstants.keySet());
        undeclaredConstants.removeAll(requiredConstants);
        undeclaredConstants.removeAll(optionalConstants);
        if (!undeclaredConstants.isEmpty()) {
            throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", undeclaredConstants));
        }
        // Reuses the required set: removing every key that is present leaves only the required
        // names that were not filled in.
        requiredConstants.removeAll(typedExportedConstants.keySet());
        if (requiredConstants.isEmpty()) {
            return typedExportedConstants;
        }
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", requiredConstants));
    }

    @Override
    public String getName() {
        return NAME;
    }
}
