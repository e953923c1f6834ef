/*
 * Reads server settings from string resources on each call and keeps one run-time override URL in
 * a static field that every thread shares. The override is null until setOverrideUrl runs, and
 * getOverrideHost reduces it to a host name.
 */
package app.config;

import android.content.Context;
import android.net.Uri;

import com.dratavik.game.R;

import java.net.HttpURLConnection;

/**
 * The app's server settings. Each one is a string resource, so a build can point the app at its
 * own API; the web view URL comes from the update policy at run time.
 */
public abstract class AppConfig {
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile String overrideUrl;

    public static String getApiBaseUrl(Context context) {
        return context.getString(R.string.api_base_url);
    }

    public static String getBundleInfoUrl(Context context) {
        return context.getString(R.string.bundle_info_url);
    }

    public static String getBundleName(Context context) {
        return context.getString(R.string.bundle_name);
    }

    public static void addBundleNameHeader(HttpURLConnection connection, Context context) {
        // Every connection passed here gets the bundle name from resources as a request header.
        connection.setRequestProperty("BundleNameKey", getBundleName(context));
    }

    public static String getOverrideUrl() {
        return overrideUrl;
    }

    public static void setOverrideUrl(String url) {
        overrideUrl = url;
    }

    /**
     * The host of the override URL, or the value itself when it is a bare host.
     */
    public static String getOverrideHost() {
        // Read into a local once, so the check and the parse use the same value even if another
        // thread sets the field in between.
        String url = overrideUrl;
        // A null, empty or blank override gives null.
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String host = Uri.parse(url.trim()).getHost();
        // A full URL with a scheme gives its host part, while a bare name without a scheme parses
        // with no host and is returned trimmed as given.
        return host == null || host.isEmpty() ? url.trim() : host;
    }
}
