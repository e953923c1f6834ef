/*
 * Only stores the activity; Expo also installs the splash screen on it.
 */
package expo.modules.splashscreen;

import android.app.Activity;

/**
 * Stand-in for Expo's splash screen manager: registers the splash screen on the activity that
 * shows the app (here it remembers that activity; the JS that would hide it does not run).
 */
public final class SplashScreenManager {
    private static Activity activity;

    private SplashScreenManager() {
    }

    public static void registerOnActivity(Activity activity) {
        SplashScreenManager.activity = activity;
    }

    /** The activity the splash screen is registered on. */
    public static Activity getActivity() {
        return activity;
    }
}
