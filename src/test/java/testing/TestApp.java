/*
 * getResources wraps the base Resources once, on its first call, in a subclass whose
 * getString(int) looks in the settings map before the resources. The map is read on every call, so
 * settings made after the wrapper exists still apply.
 */
package testing;

import android.app.Application;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * The tests' Application (robolectric.properties names it): a plain Application whose string
 * settings a test may point elsewhere, such as the API base URL at a server it started.
 */
public class TestApp extends Application {
    private final Map<Integer, String> settings = new HashMap<>();
    private Resources resources;

    public static TestApp get() {
        return (TestApp) org.robolectric.RuntimeEnvironment.getApplication();
    }

    /**
     * A null value reads as unset, so getString falls back to the resource string.
     */
    public void setSetting(int stringId, String value) {
        settings.put(stringId, value);
    }

    @Override
    public Resources getResources() {
        if (resources == null) {
            Resources base = super.getResources();
            resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String getString(int id) {
                    String value = settings.get(id);
                    return value != null ? value : super.getString(id);
                }
            };
        }
        return resources;
    }
}
