/*
 * Hands the React host exactly one native module, a TokenStoreModule built on the application
 * context that the host passes in.
 */
package app.apk;

import com.dratavik.game.TokenStoreModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Registers TokenStoreModule with the React host. */
public final class TokenStorePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes a new module instance tied to the given context.
        return Collections.singletonList(new TokenStoreModule(reactContext));
    }
}
