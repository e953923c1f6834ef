/*
 * Starts the app's startup work in a fixed order: the startup bind manager first, then the update
 * check.
 */
package startup;

import app.auth.StartupBindManager;
import app.update.UpdateChecker;

import android.content.Context;

/**
 * The work the app starts with: the guest login and binds, and the update policy check whose
 * decision BundleVersionModule reads.
 */
public abstract class AppStartup {
    public static void initialize(Context context) {
        StartupBindManager.start(context);
        // Passed no callback.
        UpdateChecker.checkForUpdate(context, null);
    }
}
