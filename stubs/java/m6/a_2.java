package m6;

import android.app.Application;
import android.content.res.Configuration;

/**
 * Stand-in for Expo's application lifecycle dispatcher, which hands the application's create and
 * configuration changes to Expo modules; this app links no Expo module that listens.
 */
public final class a_2 {
    private a_2() {
    }

    public static void b(Application application) {
    }

    public static void c(Application application, Configuration newConfig) {
    }
}
