/*
 * Both calls do nothing here, whereas Expo forwards them to module listeners.
 */
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

/**
 * Stand-in for Expo's application lifecycle dispatcher, which hands the application's create and
 * configuration changes to Expo modules; this app links no Expo module that listens.
 */
public final class ApplicationLifecycleDispatcher {
    private ApplicationLifecycleDispatcher() {
    }

    public static void onApplicationCreate(Application application) {
    }

    public static void onConfigurationChanged(Application application, Configuration newConfig) {
    }
}
